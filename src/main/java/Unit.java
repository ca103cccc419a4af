import javax.microedition.lcdui.Graphics;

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
    private static int[] drawLayerByKind = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
    private static int[] layerByKind = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    private static Unit firedZone;
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private static int vertOffset;
    private static int kind1VertOffset;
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
    private int previousAction;
    private int chainedAction;
    public int[] script;
    private int recordIndex;
    private int targetValue;
    private int waitCounter;
    private static int lastRequestedFlags;
    private static int lastRequestedState;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean zeroPressed;
    private static boolean zeroHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private static boolean fireReleased;
    private static boolean firePressed;
    int facing;
    public static long lastActionTime;
    private int lastDeltaX = 0;
    private int lastDeltaY = 0;
    // Ring buffer of the second player's recent position, pose and facing.
    // 100 entries of 5 ints, matching the wrap limit and the fields written in recordHistory.
    private static int[][] playerHistory = new int[100][5];
    private static int[] startHealth;
    private static int historyIndex;
    private static int queuedAction;
    private static boolean linkedUnitDefeated;
    private static int[] hitDamage;
    private static int[] kind6Anims;
    private static Unit focusedActor;
    private static Unit frontRival;
    private static int savedSpeedX;
    private int hitCooldown;
    private boolean hasRival = false;
    private static int[] kind41Anims;
    public static boolean touchingRival;
    private static int[] kind21Sprites;
    /** Viewport X origin in world space (scroll offset). */
    static int cameraX;
    /** Viewport Y origin in world space (scroll offset). */
    static int cameraY;
    static Unit cameraOwner;
    static Unit defaultZone;
    private static Unit cameraTarget;
    static int cameraSpeedX;
    static int cameraSpeedY;
    private static int[] orbitPoint;
    private static int[] scratchBounds;
    private static boolean transitionHeld;
    private static Unit guardTarget;
    private static int headTile;
    private static int belowHeadTile;
    private static int upperTile;
    private static int groundTile;
    private static int belowGroundTile;
    private static int leftSideTile;
    private static int rightSideTile;
    private static int groundLeftTile;
    private static int groundRightTile;
    private static int headLeftTile;
    private static int headRightTile;
    private static boolean onGround;
    private static boolean wallLeft;
    private static boolean wallRight;
    private static boolean pushSideways;
    private static boolean snapVertical;
    private static byte[] pathMap;
    private static int[] pathStart;
    private static int[] pathGoal;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static int pathIndex;
    private static int[] pathCells;
    private static Dialog pathFinder;
    /** Next unit in the list that starts at firstSprite. */
    Unit nextUnit;
    private Unit prevUnit;
    /** Head of the unit list. */
    static Unit firstSprite;
    private Unit nextActive;
    private Unit prevActive;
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
    int drawLayer;
    private int layer;
    int unitFlags;
    private int momentumX;
    private int momentumY;
    /** Parameter array. Encoding depends on the unit kind. */
    short[] attributes;
    int[] counters;
    private int cooldown;
    int unitId;
    private int offsetX;
    private int offsetY;
    private long timer;
    /** Ticks counted by the effect states. */
    private int idleTicks;
    int effectTimer;
    Animation animation;
    private BitmapFont animator;
    int behaviorFlags;
    private int health = 0;
    public static Unit kind1Player;
    public static Unit kind2Player;
    private static Unit focusSprite;
    /** The unit restored by loadCheckpoint. */
    static Unit player2;
    public static int power;
    public static int lifeCount;
    public static int coinCounter;
    public static int coins;
    public static int blueScore;
    public static int bonusCount;
    public static int bonusTotal;
    public static int lifePickups;
    /** Unit spawned while in STATE_SWOON. */
    public Unit child;
    Unit carrier;
    private static Unit controllingEntity;
    private static Unit followerUnit;
    public static boolean kind1Hidden;
    private static boolean popupShown;
    private static Unit activeCommander;
    private static int[] pickupAnims;
    private static int[] pickupTakenAnims;
    /** Current bounding box [x1, y1, x2, y2] in pixels. */
    public int bounds[];
    /**
     * Box arrays hold left, top, right, bottom in world pixels; the debug drawing subtracts the
     * camera and takes width as entry 2 minus entry 0.
     */
    private int lastBounds[];
    private int attackBox[];
    /** Trigger region [x1, y1, x2, y2] built by updateCollisionRegion. */
    private int triggerBounds[];
    private boolean boxTracksPosition = true;
    /**
     * Box offsets [x, y, width, height] relative to the position; the x offset
     * is mirrored depending on flag 1.
     */
    private static int[] baseBox;
    /**
     * The count of ids held in usedIds, and the next free index in it.
     * Loaded from offset 42 of the level data.
     * This is the next free slot in usedIds, advanced by one per magnet pickup.
     */
    public static short usedIdCount;
    /** 400 values loaded from the level data. */
    public static short usedIds[];
    private int wakeRange = 1;
    public static int checkpointCount;
    public static short[] checkpointIds;

    /**
     * Shared state for the per-frame pass: the scene's units, the camera, and the input flags
     * sampled in stepAll.
     */
    private static int upLeftKey = 7;
    private static int downLeftKey = 13;
    private static int downRightKey = 15;
    private static int upRightKey = 9;
    private static int upKey = 8;
    private static int downKey = 14;
    private static int zeroKey = 6;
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
        startHealth = new int[]{30, 40};
        hitDamage = new int[]{10, 10};
        kind6Anims = new int[]{0, 0, 78, 78, 94, 0, 0, 0, 0};
        kind41Anims = new int[]{0, 1, 5, 14, 18, 20, 32, 20, 60, 65, 68, 14, 69, 75, 71, 71};
        paused = false;
        kind21Sprites = new int[]{3, 19};
        scratchBounds = new int[4];
        orbitPoint = new int[32];
        chainActive = false;
        pathCells = new int[60];
        gameOver = false;
        resetPending = false;
        pickupAnims = new int[]{-1, 1, 7, 12, 0, 14, 0, 15, -1, 41};
        pickupTakenAnims = new int[]{-1, 2, 8, 13, 0, 31, 32, 16, -1, 42};
        baseBox = new int[4];
        usedIds = new short[400];
        checkpointIds = new short[10];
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
    static void stepAll() {
        upLeftKey = 7;
        downLeftKey = 13;
        downRightKey = 15;
        upRightKey = 9;
        // upKey and downKey are not reset here. When neither alternative button is held, they keep
        // last frame's choice.
        if (GameController.isKeyPressed(8)) {
            upKey = 8;
        } else if (GameController.isKeyPressed(1)) {
            upKey = 1;
        }
        if (GameController.isKeyPressed(14)) {
            downKey = 14;
        } else if (GameController.isKeyPressed(2)) {
            downKey = 2;
        }
        // These reads must follow the upKey and downKey choice so they use this frame's slots.
        upHeld = GameController.isKeyPressed(upKey);
        downHeld = GameController.isKeyPressed(downKey);
        upPressed = GameController.isKeyJustPressed(upKey);
        downPressed = GameController.isKeyJustPressed(downKey);
        zeroPressed = GameController.isKeyJustPressed(zeroKey);
        zeroHeld = GameController.isKeyPressed(zeroKey);
        upLeftHeld = GameController.isKeyPressed(upLeftKey);
        upRightHeld = GameController.isKeyPressed(upRightKey);
        // Also true when buttons 3 and 1 are both pressed in the same frame. upRightPressed, downLeftPressed and
        // downRightPressed follow the same pattern.
        upLeftPressed = GameController.isKeyJustPressed(upLeftKey)
                || (GameController.isKeyJustPressed(3) && GameController
                        .isKeyJustPressed(1));
        upRightPressed = GameController.isKeyJustPressed(upRightKey)
                || (GameController.isKeyJustPressed(4) && GameController
                        .isKeyJustPressed(1));
        leftPressed = GameController.isKeyJustPressed(3)
                || GameController.isKeyJustPressed(10)
                || GameController.isKeyPressed(3);
        rightPressed = GameController.isKeyJustPressed(4)
                || GameController.isKeyJustPressed(12)
                || GameController.isKeyPressed(4);
        leftHeld = GameController.isKeyPressed(3)
                || GameController.isKeyPressed(10);
        rightHeld = GameController.isKeyPressed(4)
                || GameController.isKeyPressed(12);
        fireReleased = GameController.isKeyJustReleased(5)
                || GameController.isKeyPressed(11);
        firePressed = GameController.isKeyJustPressed(5)
                || GameController.isKeyPressed(11);
        downLeftPressed = GameController.isKeyJustPressed(downLeftKey)
                || (GameController.isKeyJustPressed(3) && GameController
                        .isKeyJustPressed(2));
        downRightPressed = GameController.isKeyJustPressed(downRightKey)
                || (GameController.isKeyJustPressed(4) && GameController
                        .isKeyJustPressed(2));
        downLeftHeld = GameController.isKeyPressed(downLeftKey);
        downRightHeld = GameController.isKeyPressed(downRightKey);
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
                            // orbitPoint is a shared static scratch array. Index 2 holds this point's
                            // X target and index 3 holds its Y target.
                            // Degrees are converted to angle360 units by * angle360 / 360 before the
                            // table lookup.
                            Unit.orbitPoint[2] = centerX
                                    + GameController.ml(
                                            radius,
                                            GameController
                                                    .sin(
                                                            angle
                                                                    * GameController.angle360
                                                                    / 360));
                            int angleInUnits = angle * GameController.angle360 / 360;
                            // Y uses sin(angle90 - angle) rather than the angle itself.
                            Unit.orbitPoint[3] = centerY
                                    + GameController.ml(
                                            radius,
                                            GameController
                                                    .sin(
                                                            GameController.angle90
                                                                    - angleInUnits));
                            int deltaX = Unit.orbitPoint[2] - satellite.posX;
                            int[] box;
                            // Subtracting the mean of bounds[1] and bounds[3] puts the middle of
                            // the satellite's box on the circle instead of its origin.
                            int deltaY = Unit.orbitPoint[3] - satellite.posY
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
                                inRange = overlapsView(candidate.bounds);
                            }
                        } else if (candidate.hasFlag(8)) {
                            inRange = overlapsView(candidate.triggerBounds);
                        } else if (candidate.hasFlag(512)) {
                            // This branch dereferences player2, so it must be set whenever a
                            // unit carries flag 512.
                            inRange = rectsOverlap(candidate.triggerBounds,
                                    player2.bounds);
                        } else {
                            // Integer division counts whole half-screens. With centerX
                            // 120, a distanceX of 130 gives 1 and a small distanceY gives 0. The
                            // sum 1 is at or below the default wakeRange 1, so the unit is in
                            // range. A distanceX of 250 gives 2, which is out of range.
                            if (distanceX / Layout.centerX + distanceY
                                    / Layout.centerY <= candidate.wakeRange) {
                                inRange = true;
                            }
                            // Kinds 27 and 29 with a triggerBounds box are always in range.
                            if ((candidate.kind == 27 || candidate.kind == 29)
                                    && candidate.triggerBounds != null) {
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
                    // hitCooldown countdown.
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
                            if (actor.recordIndex >= 0 && actor.script != null) {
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
                                // Frame flag 512 (in script[recordIndex + 6]) suppresses
                                // applyAction on ready frames.
                                if (animReady
                                        && (actor.script[actor.recordIndex + 6] & 512) == 0) {
                                    actor.applyAction(0, false);
                                }
                                // Flag 2048 fires whenever targetValue differs from
                                // GameController.currentTargetId. It overrides every sentinel
                                // below.
                                if ((actor.script[actor.recordIndex + 6] & 2048) != 0) {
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
                                            if ((actor.script[actor.recordIndex + 6] & 16384) != 0) {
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
                                    if (actor.tryLand()) {
                                        triggered = true;
                                    }
                                } else if (actor.targetValue == -10019
                                        && actor.child != null
                                        && actor.child.kind == 64
                                        && actor.child.state != 1000) {
                                    triggered = true;
                                }
                                int frameBefore = actor.recordIndex;
                                int frameFlags;
                                // Frame flag 1 holds the current frame. Without it the frame
                                // advances.
                                if (((frameFlags = actor.script[actor.recordIndex + 6]) & 1) == 0) {
                                    actor.updateStep();
                                    // a frame change ends this step
                                    if (frameBefore != actor.recordIndex) {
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
                                    int nextFlags = actor.script[actor.recordIndex + 2];
                                    int previousState = actor.stateFlags;
                                    int action = -1;
                                    int actionMask = 0;
                                    // Flag 8 forwards previousAction with mask 0x30000000. Otherwise
                                    // runAction gets -1 and 0.
                                    if ((frameFlags & 8) != 0) {
                                        action = actor.previousAction;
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
                        } else if (mover != Unit.kind2Player) {
                            mover.posX += GameController.ml(mover.velocityX,
                                    GameController.timeScale);
                        } else {
                            // kind2Player never clamps. A move that would land at or left of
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
                        // hitCooldown counts down only while the unit is awake and not frozen, and
                        // stops at zero.
                        if (mover.hitCooldown > 0) {
                            mover.hitCooldown--;
                        }
                    }
                }
            }
        }
    }


static void drawAll()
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
                // Units carrying flag 2048 are skipped entirely for this frame.
                if(!unit.hasFlag(2048))
                {
                    if(unit.kind == 30)
                    {
                        if(controllingEntity == null)
                        {
                            if(vertOffset > 0)
                            {
                                vertOffset -= 5;
                            }
                            if(kind1VertOffset > 0)
                            {
                                kind1VertOffset -= 5;
                            }
                        }
                        if(unit.child != null)
                        {
                            if(unit.attributes[7] == 1)
                            {
                                if(controllingEntity == unit && !unit.hasBehavior(1))
                                {
                                    int x1 = unit.tileX;
                                    int y1 = unit.tileY;
                                    int x2 = unit.child.tileX;
                                    int y2 = unit.child.tileY;
                                    int color1 = 7030815;
                                    int color2 = 10649655;
                                    int color3 = 14993258;
                                    int i = 0;
                                    int pts[][] = new int[2][4];
                                    pts[0][i] = x1;
                                    pts[1][i] = y1;
                                    i = 1;
                                    pts[0][i] = x2;
                                    pts[1][i] = y2;
                                    // i now holds the larger y of the two endpoints. The kind2Player
                                    // point's y is clamped against it below.
                                    i = Math.max(pts[1][0], pts[1][1]);
                                    // While this unit is the controlling entity, the offsets grow
                                    // by 5 up to 20, which takes 4 frames from 0. When there is no
                                    // controlling entity, they shrink back by 5 per frame.
                                    if(vertOffset < 20)
                                    {
                                        vertOffset += 5;
                                    }
                                    if(kind1VertOffset < 20)
                                    {
                                        kind1VertOffset += 5;
                                    }
                                    if(kind2Player.animation.animId == 60)
                                    {
                                        pts[0][2] = GameController.round8(kind2Player.posX);
                                        if(GameController.round8(kind2Player.posY) + vertOffset > i)
                                        {
                                            vertOffset = i - GameController.round8(kind2Player.posY);
                                        }
                                        pts[1][2] = GameController.round8(kind2Player.posY) + vertOffset + 40;
                                    }
                                    // order is read at i + 1 with i up to 2, so it needs four
                                    // entries. Points whose x is still 0 (column 3, and column 2
                                    // unless kind2Player's animation is 60) are not used as segment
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
                                    drawBorderedRect(unit.tileX, unit.tileY, unit.child.tileX, unit.child.tileY, 14993258, 10649655, 7030815);
                                }
                            }
                            if(unit.child.kind == 54)
                            {
                                drawBorderedRect(unit.tileX, unit.tileY, unit.child.tileX, unit.child.tileY + 10, 0xffffff, 0xc8c8c8, 0x7d7d7d);
                            }
                        }
                    } else
                    if(unit.kind == 20 && unit.attributes[6] > 0 && unit.attributes[9] == 1)
                    {
                        // create is false, so a missing partner is never built here; the line is
                        // simply not drawn.
                        Unit partner = findEntity(unit.attributes[6], false);
                        if(partner != null)
                        {
                            drawBorderedRect(unit.tileX, unit.tileY, partner.tileX, partner.tileY, 0xffffff, 0xffffff, 0xffffff);
                        }
                    }
                    // Only units with an animation, flag 4096 set and flag 32 clear are drawn.
                    if(unit.animation != null && unit.hasFlag(4096) && !unit.hasFlag(32))
                    {
                        unit.updateBox();
                        // -4 clears the two low bits. The next line copies the two low bits of
                        // unitFlags into them and leaves the rest of the animation flags alone.
                        unit.animation.flags &= -4;
                        unit.animation.flags |= unit.unitFlags & 3;
                        unit.animation.x = unit.tileX - cameraX;
                        // Screen y is shifted down by 36 past the camera offset.
                        unit.animation.y = (unit.tileY - cameraY) + 36;
                        // The palette is reset before each unit, so a palette left by the previous
                        // unit does not carry over.
                        unit.animation.sheet.setPalette(0);
                        switch(unit.kind)
                        {
                        default:
                            unit.draw();
                            break;

                        case 6:
                            unit.draw();
                            break;

                        case 50:
                            if(unit.state == 1001 && unit.counters[4] > 0)
                            {
                                unit.counters[4] -= 5;
                                // The lift drops by 5 per frame and stops at 0; for example, 12
                                // becomes 7, then 2, then 0.
                                if(unit.counters[4] < 0)
                                {
                                    unit.counters[4] = 0;
                                }
                                unit.animation.x = unit.tileX - cameraX;
                                unit.animation.y = (unit.tileY - cameraY) + 36 - unit.counters[4];
                            }
                            unit.draw();
                            break;

                        case 57:
                        case 61:
                            unit.draw();
                            break;

                        case 0:
                            if(unit.counters[0] > 0)
                            {
                                // The sprite sheet is shared by every unit with the same
                                // attributes[7]. The palette is swapped only around this one call
                                // and then put back to 0, so other units keep the default palette.
                                GameController.sprites[unit.attributes[7]].setPalette(unit.counters[0]);
                                unit.draw();
                                GameController.sprites[unit.attributes[7]].setPalette(0);
                            } else
                            {
                                if(unit.attributes[7] == 3 && GameController.currentLevel == 15)
                                {
                                    GameController.sprites[3].resetPaletteTable();
                                    GameController.sprites[3].setPalette(1);
                                }
                                unit.draw();
                            }
                            break;

                        case 36:
                            if(unit.hasBehavior(256))
                            {
                                if(!GameController.dialogOpen)
                                {
                                    unit.effectTimer--;
                                }
                                // Java's % keeps the sign of the dividend. Once the timer drops
                                // below zero, the remainder is never above 1, so the unit is not
                                // drawn. While the timer is positive, it is drawn on 3 of every 5
                                // values; for example, 7, 8 and 9 draw and 5 and 6 do not.
                                if(unit.effectTimer % 5 > 1)
                                {
                                    unit.draw();
                                }
                                if(unit.effectTimer < 0)
                                {
                                    unit.clearBehavior(256);
                                }
                            } else
                            {
                                if(unit.effectTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit.effectTimer--;
                                    }
                                } else
                                {
                                    unit.clearBehavior(128);
                                }
                                unit.draw();
                            }
                            break;

                        case 33:
                            if(unit.state == 0x3ee || unit.state == 0x3ef || unit.state == 0x3f0)
                            {
                                unit.draw();
                                break;
                            }
                            if(unit.state == 0x3f3 || unit.state == 0x3e8 || unit.state == 0x3ec || unit.state == 0x3f2)
                            {
                                unit.draw();
                                break;
                            }
                            if(unit.attributes[9] == 2)
                            {
                            }
                            break;

                        case 1:
                            if(unit.hasBehavior(128))
                            {
                                if(unit.effectTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit.effectTimer--;
                                    }
                                    // The palette alternates between 0 and 1 on each tick while
                                    // the timer runs.
                                    unit.animation.sheet.setPalette(unit.effectTimer % 2);
                                } else
                                {
                                    unit.clearBehavior(128);
                                    unit.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit.hasBehavior(256) && unit.state != 54)
                            {
                                if(unit.effectTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit.effectTimer--;
                                    }
                                } else
                                {
                                    unit.clearBehavior(256);
                                }
                            } else
                            {
                                unit.animation.sheet.setPalette(0);
                            }
                            if(unit.animation.animId == 60)
                            {
                                // The shift is undone straight after the call, so animation.y
                                // keeps its camera-based value for later frames.
                                unit.animation.y += kind1VertOffset;
                                unit.draw();
                                unit.animation.y -= kind1VertOffset;
                            } else
                            if(!kind1Hidden)
                            {
                                unit.draw();
                            }
                            break;

                        case 2:
                            if(unit.hasBehavior(128))
                            {
                                if(unit.effectTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit.effectTimer--;
                                    }
                                    unit.animation.sheet.setPalette(0);
                                } else
                                {
                                    unit.clearBehavior(128);
                                    unit.animation.sheet.setPalette(0);
                                }
                            } else
                            if(unit.hasBehavior(256) && unit.state != 54)
                            {
                                if(unit.effectTimer > 0)
                                {
                                    if(!GameController.dialogOpen)
                                    {
                                        unit.effectTimer--;
                                    }
                                } else
                                {
                                    unit.clearBehavior(256);
                                }
                            }
                            if(unit.animation.animId == 60)
                            {
                                unit.animation.y += vertOffset;
                                unit.draw();
                                unit.animation.y -= vertOffset;
                            } else
                            {
                                unit.draw();
                            }
                            unit.animation.sheet.setPalette(0);
                            break;

                        case 23:
                            unit.draw();
                            break;

                        case 10:
                            unit.draw();
                            break;

                        case 41:
                            unit.draw();
                            GameController.setClip(GameController.screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                            // kind1Hidden is static and shared. Units of kind 1 that come before this
                            // unit in the list read the value it set on the previous frame. It is
                            // true only for subtypes 11 and 14 when player2's box overlaps and
                            // player2's bottom edge is above this unit's.
                            if((unit.attributes[10] == 11 || unit.attributes[10] == 14) && rectsOverlap(unit.lastBounds, player2.lastBounds) && player2.lastBounds[3] < unit.lastBounds[3])
                            {
                                kind1Hidden = true;
                            } else
                            {
                                kind1Hidden = false;
                            }
                            if(unit.hasBehavior(2))
                            {
                                Unit linked = findEntity(unit.attributes[7], false);
                                if(linked != null)
                                {
                                    short fullCount = linked.attributes[8];
                                    // This local shadows the static field, so the static fields
                                    // below are written through the class name.
                                    int tickCount = (int)linked.timer;
                                    Unit.frameCount = fullCount;
                                    Unit.tickCount = tickCount;
                                    // A zero timer in state 0x3ea or 0x3f8 reports the full count
                                    // fullCount rather than zero.
                                    if(tickCount == 0 && (linked.state == 0x3ea || linked.state == 0x3f8))
                                    {
                                        Unit.tickCount = fullCount;
                                    }
                                }
                            }
                            break;

                        case 15:
                            if(unit.hasBehavior(6))
                            {
                                // These shapes are placed from player2's position, not from this
                                // unit's.
                                int x = player2.tileX - cameraX;
                                int y = player2.bounds[1] - cameraY;
                                GameController.screenGraphics.setColor(0xdddddd);
                                GameController.fillArc(GameController.screenGraphics, x, y - 10, 20, 14, 0, 360);
                                GameController.fillArc(GameController.screenGraphics, x, y - 40, 46, 30, 0, 360);
                                if(unit.hasBehavior(2))
                                {
                                    GameController.sprites[8].drawCell(GameController.screenGraphics, 2, 0, x + 26, y - 49, 0, 0, 0);
                                } else
                                {
                                    GameController.sprites[8].drawFrame(GameController.screenGraphics, 33, x + 43, y - 9, 0, 0, 0);
                                }
                            } else
                            {
                                unit.draw();
                            }
                            break;

                        case 39:
                            if(unit.state != 0x3ea)
                            {
                                unit.draw();
                            }
                            break;
                        }
                        // The decrement only runs for player2 while attackDelay is positive,
                        // because of short-circuiting. Its animation then advances on one frame in
                        // four: a delay of 8 steps through 7, 6, 5 and 4, updating at 4 and again
                        // at 0.
                        if(unit.animation != null && !GameController.dialogOpen && (attackDelay <= 0 || player2 != unit || --attackDelay % 4 == 0))
                        {
                            unit.animation.update(GameController.frameDelta);
                        }
                        if(GameController.debugMode)
                        {
                            GameController.screenGraphics.setColor(0xffffff);
                            if(unit.bounds != null)
                            {
                                int x = unit.bounds[0] - cameraX;
                                int y = unit.bounds[1] - cameraY;
                                int width = unit.bounds[2] - unit.bounds[0];
                                int height = unit.bounds[3] - unit.bounds[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            GameController.screenGraphics.setColor(0xff00);
                            if(unit.lastBounds != null)
                            {
                                int x = unit.lastBounds[0] - cameraX;
                                int y = unit.lastBounds[1] - cameraY;
                                int width = unit.lastBounds[2] - unit.lastBounds[0];
                                int height = unit.lastBounds[3] - unit.lastBounds[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            if(isTwoPlayer() && unit.triggerBounds != null)
                            {
                                GameController.screenGraphics.setColor(65535);
                                int x = unit.triggerBounds[0] - cameraX;
                                int y = unit.triggerBounds[1] - cameraY;
                                int width = unit.triggerBounds[2] - unit.triggerBounds[0];
                                int height = unit.triggerBounds[3] - unit.triggerBounds[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                int rect[] = new int[4];
                                // The inner box is inset by a sixth of the size on each side. A
                                // box 60 wide gets a 10-pixel inset and an inner width of 40.
                                int insetX = (unit.triggerBounds[2] - unit.triggerBounds[0]) / 6;
                                int insetY = (unit.triggerBounds[3] - unit.triggerBounds[1]) / 6;
                                rect[0] = unit.triggerBounds[0] + insetX;
                                rect[1] = unit.triggerBounds[1] + insetY;
                                rect[2] = unit.triggerBounds[2] - insetX;
                                rect[3] = unit.triggerBounds[3] - insetY;
                                x = rect[0] - cameraX;
                                y = rect[1] - cameraY;
                                width = rect[2] - rect[0];
                                height = rect[3] - rect[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            GameController.screenGraphics.setColor(0xff0000);
                            if(unit.attackBox != null)
                            {
                                int x = unit.attackBox[0] - cameraX;
                                int y = unit.attackBox[1] - cameraY;
                                int width = unit.attackBox[2] - unit.attackBox[0];
                                int height = unit.attackBox[3] - unit.attackBox[1];
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                            }
                            // The circle is drawn only when both values are nonzero.
                            if(unit.offsetX != 0 && unit.offsetY != 0)
                            {
                                GameController.screenGraphics.setColor(-1);
                                int x = unit.tileX - cameraX - unit.offsetX;
                                int y = (unit.tileY - ((unit.bounds[3] - unit.bounds[1]) / 2) - cameraY) - unit.offsetX;
                                GameController.drawArc(GameController.screenGraphics, x, y, unit.offsetY, unit.offsetY, 0, 360);
                            }
                            if(unit.kind == 6)
                            {
                                GameController.screenGraphics.setColor(0);
                                int x = unit.attributes[2] - cameraX - unit.counters[2];
                                int y = unit.tileY - cameraY - 30;
                                // The dashed range spans counters[2] on each side of
                                // attributes[2], so the box width is twice that.
                                int width = unit.counters[2] << 1;
                                short height = 30;
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                GameController.screenGraphics.setColor(65535);
                                x = unit.attributes[7] - cameraX;
                                y = unit.tileY - cameraY - 30;
                                width = unit.attributes[8] - unit.attributes[7];
                                height = 30;
                                GameController.drawRect(GameController.screenGraphics, x, y, width, height);
                                GameController.screenGraphics.setColor(0xff0000);
                                // Flag 1 puts the 60 by 18 box to the left of the unit's x;
                                // otherwise it extends to the right.
                                if(unit.hasFlag(1))
                                {
                                    x = (unit.tileX - cameraX) - 60;
                                    y = unit.tileY - cameraY - 18;
                                    width = 60;
                                    height = 18;
                                    
                                } else
                                {
                                    x = unit.tileX - cameraX;
                                    y = unit.tileY - cameraY - 18;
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
     * A unit lives in two lists at once. One is the nextUnit/prevUnit chain from firstSprite;
     * the other is the nextActive/prevActive chain from activeHead, which drawAll walks.
     */
    static void addEntity(Unit unit)
    {
        insertUnitList(unit);
        insertIntoWorld(unit);
    }

    /**
     * The nextUnit chain is kept sorted by layer, then unitId, ascending. Because of >=, a new
     * unit goes after existing units with equal keys, so equal units stay in insertion order.
     */
    private static void insertUnitList(Unit sprite)
    {
        Unit prev = null;
        Unit curr = firstSprite;
        for(; curr != null && (sprite.layer > curr.layer || sprite.layer == curr.layer && sprite.unitId >= curr.unitId); curr = curr.nextUnit)
        {
            prev = curr;
        }

        sprite.prevUnit = prev;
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
            curr.prevUnit = sprite;
        }
    }

    /**
     * In two-player mode the world list is sorted by drawLayer, then posY, and the return value is
     * the 0-based position of the new unit. Otherwise it is sorted by drawLayer, then unitId, and the
     * function returns 0.
     */
    static int insertIntoWorld(Unit unit)
    {
        Unit prev = null;
        Unit curr = activeHead;
        int insertIndex = 0;
        if(isTwoPlayer())
        {
            for(; curr != null && (unit.drawLayer > curr.drawLayer || unit.drawLayer == curr.drawLayer && unit.posY >= curr.posY); ) 
            {
                prev = curr;
                curr = curr.nextActive;
                insertIndex++;
            }

        } else
        {
            for(; curr != null && (unit.drawLayer > curr.drawLayer || unit.drawLayer == curr.drawLayer && unit.unitId >= curr.unitId); curr = curr.nextActive)
            {
                prev = curr;
            }

        }
        unit.prevActive = prev;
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
            curr.prevActive = unit;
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
            if(unit.nextActive != null && (unit.drawLayer > unit.nextActive.drawLayer || unit.drawLayer == unit.nextActive.drawLayer && unit.posY > unit.nextActive.posY) || unit.prevActive != null && (unit.drawLayer < unit.prevActive.drawLayer || unit.drawLayer == unit.prevActive.drawLayer && unit.posY < unit.prevActive.posY))
            {
                unit.unlinkWorld();
                return insertIntoWorld(unit);
            }
        } else
        if(unit.nextActive != null && (unit.drawLayer > unit.nextActive.drawLayer || unit.drawLayer == unit.nextActive.drawLayer && unit.unitId > unit.nextActive.unitId) || unit.prevActive != null && (unit.drawLayer < unit.prevActive.drawLayer || unit.drawLayer == unit.prevActive.drawLayer && unit.unitId < unit.prevActive.unitId))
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
        unlinkUnitList();
        unlinkWorld();
        addFlags(8192);
        child = null;
        if(hasFlag(16384))
        {
            GameController.entityDefMap.remove(new Integer(unitId));
            GameController.entityDefs[attributes[attributes.length - 1]] = null;
        } else
        if(addToPool)
        {
            // remember the freed id for reuse
            usedIds[usedIdCount++] = (short)unitId;
        }
        // The id always leaves the live-entity map, whichever branch ran.
        GameController.cache.remove(new Integer(unitId));
    }

    /**
     * Unlike releaseAll, this returns the unit's id to the free-id stack.
     */
    final void destroy()
    {
        recycle(true);
    }

private void unlinkUnitList()
    {
        // With no predecessor the unit is the head, so the head moves to its successor. The unit's
        // own links are then cleared.
        if(prevUnit != null)
        {
            prevUnit.nextUnit = nextUnit;
        } else
        {
            firstSprite = nextUnit;
        }
        if(nextUnit != null)
        {
            nextUnit.prevUnit = prevUnit;
        }
        nextUnit = null;
        prevUnit = null;
    }

private void unlinkWorld()
    {
        // With no prevActive the unit is the head of the world list, so activeHead moves on.
        if(prevActive != null)
        {
            prevActive.nextActive = nextActive;
        } else
        {
            activeHead = nextActive;
        }
        if(nextActive != null)
        {
            nextActive.prevActive = prevActive;
        }
        nextActive = null;
        prevActive = null;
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
                short spriteData[] = (short[])GameController.entityDefMap.get(new Integer(id));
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
    public static short[] getEntityData(int id)
    {
        if(id > 0)
        {
            return (short[])GameController.entityDefMap.get(new Integer(id));
        } else
        {
            return null;
        }
    }

static void updateAll(final boolean forceSpawn) {
        // Nothing updates while the controller is stopped.
        if (GameController.paused) {
            return;
        }
        boolean render = false;
        // The work is spread over four phases. Phase 2 releases units that have left the view, and
        // phase 0 spawns unitData entries that have come into it. Phases 1 and 3 do nothing unless
        // forceSpawn is set. When forceSpawn is set, the release pass is skipped and the spawn pass
        // always runs.
        final int phase = GameController.paintCount % 4;
        // With no default zone yet, one is made and becomes the camera owner.
        if (Unit.defaultZone == null) {
            Unit.cameraOwner = getDefaultZone();
        }
        if (phase != 2 && phase != 0 && !forceSpawn) {
            return;
        }
        Unit unit = Unit.firstSprite;
        if (phase == 2 && !forceSpawn) {
            while (unit != null) {
                // cleared when the unit's own region decides visibility instead of the screen bounds
                boolean checkBounds = true;
                boolean inRegion = true;
                // By default a margin of 18 is added around the view. Some kinds widen it on one
                // or both axes; kind 30, for example, uses twice the screen width.
                int marginX = 18;
                int marginY = 18;
                switch (unit.kind) {
                    case 0: {
                        if (unit.attributes[8] == 151) {
                            marginX = Layout.screenWidth;
                            marginY = Layout.screenHeight;
                        }
                        if (unit.attributes[7] == 9) {
                            marginY = Layout.screenHeight * 2;
                        }
                        break;
                    }
                    case 18:
                    case 27:
                    case 29: {
                        if (unit.triggerBounds != null) {
                            inRegion = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit.triggerBounds);
                            checkBounds = false;
                        }
                        break;
                    }
                    case 20: {
                        if (unit.triggerBounds != null) {
                            inRegion = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit.triggerBounds);
                            checkBounds = false;
                        }
                        marginX = Layout.centerX;
                        marginY = 72;
                        break;
                    }
                    case 30: {
                        marginX = Layout.screenWidth * 2;
                        marginY = Layout.screenHeight;
                        break;
                    }
                    case 54: {
                        marginY = Layout.centerY;
                        break;
                    }
                    case 47: {
                        marginX = Layout.screenWidth;
                        break;
                    }
                    case 41: {
                        marginY = Layout.screenHeight;
                        marginX = Layout.screenWidth;
                        break;
                    }
                }
                // Kinds 1 and 2 are never released here, wherever they are.
                if (checkBounds && unit.kind != 2 && unit.kind != 1) {
                    render = isVisible(unit.tileX, unit.tileY, marginX, marginY);
                    // While paused, kind 41 units in modes 3, 4 and 14 stay alive even when off
                    // screen.
                    if (Unit.paused && unit.kind == 41 && (unit.attributes[10] == 4 || unit.attributes[10] == 3 || unit.attributes[10] == 14)) {
                        render = true;
                    }
                    if (!render) {
                        unit.release();
                    }
                } else if (!inRegion && unit.kind != 2 && unit.kind != 1) {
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
        if (phase == 0 || forceSpawn) {
            for (int i = 0; i < GameController.entityDefCount; ++i) {
                final short[] entry = GameController.entityDefs[i];
                if (entry != null) {
                    render = false;
                    final short x = entry[2];
                    final short y = entry[3];
                    // Kinds 1 and 2, and the entry carrying the default zone's unitId, always count
                    // as in view.
                    if (((entry[0] == 2 || entry[0] == 1 || entry[1] == getDefaultZone().unitId) ? 1 : 0) != 0) {
                        render = true;
                    } else {
                        switch (entry[0]) {
                            case 0: {
                                // Negative margins shrink the view box; see isVisible.
                                int marginX = -72;
                                if (entry[8] == 151) {
                                    marginX = Layout.screenWidth;
                                }
                                render = isVisible(x, y, marginX, Layout.screenHeight);
                                break;
                            }
                            case 30: {
                                render = isVisible(x, y, Layout.screenWidth, Layout.screenHeight);
                                break;
                            }
                            case 20: {
                                if (entry[10] > -1) {
                                    final Unit cached = (Unit)GameController.cache.get(new Integer(entry[1]));
                                    if (cached != null && cached.triggerBounds != null) {
                                        render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, cached.triggerBounds);
                                        break;
                                    }
                                }
                                render = isVisible(x, y, Layout.centerX, 72);
                                break;
                            }
                            case 29:
                            case 27:
                            case 18: {
                                final Unit cached = (Unit)GameController.cache.get(new Integer(entry[1]));
                                if (cached != null && cached.triggerBounds != null) {
                                    render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, cached.triggerBounds);
                                    break;
                                }
                                render = isVisible(x, y, -72, -90);
                                break;
                            }
                            case 48: {
                                render = isVisible(x, y, Layout.centerX, -90);
                                break;
                            }
                            case 31: {
                                render = isVisible(x, y, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
                                break;
                            }
                            case 54: {
                                render = isVisible(x, y, -72, Layout.centerY);
                                break;
                            }
                            case 47: {
                                render = isVisible(x, y, Layout.screenWidth, -90);
                                break;
                            }
                            case 41: {
                                render = isVisible(x, y, Layout.screenWidth * 2, Layout.screenHeight);
                                break;
                            }
                            default: {
                                render = isVisible(x, y, -72, -90);
                                break;
                            }
                        }
                    }
                    // Unlike the release pass, mode 4 is not forced on here.
                    if (Unit.paused && entry[0] == 41 && (entry[10] == 3 || entry[10] == 14)) {
                        render = true;
                    }
                    // The mask 0x3140 includes the spawned bit 0x1000, so a live entry is never
                    // added twice. Any other bit in the mask also blocks spawning, even for a
                    // forced focus id.
                    final boolean spawn = (entry[4] & 0x3140) == 0x0 && (render || focusId == entry[1]);
                    if (spawn) {
                        switch (entry[0]) {
                            case 30:
                            case 20: {
                                focusId = entry[6];
                                break;
                            }
                            case 41: {
                                if (entry[10] == 4) {
                                    focusId = entry[7];
                                }
                                break;
                            }
                        }
                    }
                    if (spawn) {
                        // This marks the entry as spawned. release clears the bit again, so the
                        // entry can respawn when it next comes into view.
                        entry[4] |= 0x1000;
                        final Unit cached = (Unit)GameController.cache.get(new Integer(entry[1]));
                        if (cached != null) {
                            addEntity(cached);
                        }
                        if (focusId == entry[1]) {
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
    private static boolean isVisible(final int x, final int y, final int marginX, final int marginY) {
        return x >= Unit.cameraX - (Layout.centerX + marginX) && x <= Unit.cameraX + (Layout.screenWidth + Layout.centerX + marginX) && y >= Unit.cameraY - (Layout.centerY + marginY) && y <= Unit.cameraY + (Layout.screenHeight + Layout.centerY + marginY);
    }

    /**
     * Kinds 1, 2 and 44, and the default zone (kind 3), are never released. For other units the
     * spawned bit is cleared before unlinking, so updateAll may create them again.
     */
    void release() {
        if ((this.kind == 3 && this == Unit.defaultZone) || this.kind == 2 || this.kind == 1 || this.kind == 44) {
            return;
        }
        this.attributes[4] &= ~0x1000;
        this.unlinkUnitList();
        this.unlinkWorld();
    }

    /**
     * Registers the unit under attributes[1], which also becomes unitId, and marks the data as
     * spawned.
     */
    private void loadData(final short[] attributes) {
        GameController.cache.put(new Integer(attributes[1]), this);
        this.kind = attributes[0];
        this.unitId = attributes[1];
        this.unitFlags = attributes[4];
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
            // The top four bits of slot 6 pick the kind21Sprites entry and are moved into slot 9.
            // Slot 6 keeps only its low 12 bits, so 0x3005 gives entry 3 and leaves 5.
            final int variant = attributes[6] >> 12 & 0xF;
            animIndexOf = Unit.kind21Sprites[variant];
            attributes[9] = (short)variant;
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
        this.drawLayer = 80;
        this.layer = 80;
        for (int i = 0; i < Unit.layerByKind.length; i += 2) {
            if (this.kind == Unit.layerByKind[i]) {
                this.layer = Unit.layerByKind[i + 1];
                break;
            }
        }
        for (int j = 0; j < Unit.drawLayerByKind.length; j += 2) {
            if (this.kind == Unit.drawLayerByKind[j]) {
                this.drawLayer = Unit.drawLayerByKind[j + 1];
                break;
            }
        }
        // Must run last, because it reads the kind, counters and layers set above and may override
        // them.
        this.runTypeLogic();
    }

private void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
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
     * Per-kind setup. The defaults are set first so that cases can override them: health from
     * the mission's starting health, a zero offset, and drawLayer 101 when flag 4 is set. updateBox and
     * updateCollisionRegion come last because they depend on the animation chosen in the switch.
     */
    private void runTypeLogic() {
        this.health = Unit.startHealth[GameController.difficulty];
        this.setOffset(0, 0);
        if (this.hasFlag(4)) {
            this.drawLayer = 101;
        }
        switch (this.kind) {
            case 0: {
                this.setAnimation(this.attributes[6], 0);
                // A positive attributes[8] always sets drawLayer. A zero or negative one is used only
                // when flag 4 is clear, so the 101 set above survives otherwise.
                if (this.attributes[8] > 0 || !this.hasFlag(4)) {
                    this.drawLayer = this.attributes[8];
                }
                this.wakeRange = 2;
                if (this.hasBehavior(1)) {
                    this.counters[0] = 1;
                    break;
                }
                break;
            }
            case 29: {
                this.wakeRange = 3;
                this.setAnimation(this.attributes[6], 2);
                setScript(LevelData.tablesByIndex[21], 1);
                this.drawLayer = 82;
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
                    this.setAnimation(Unit.kind6Anims[this.attributes[11]], 2);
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
                    this.wakeRange = 2;
                    break;
                }
                if (this.attributes[11] == 0 && this.hasFlag(4)) {
                    this.health = 60;
                    break;
                }
                break;
            }
            case 55: {
                if (this.hasFlag(4)) {
                    this.moveTo(393216, 1000);
                    this.health = 20;
                    break;
                }
                break;
            }
            case 27: {
                this.wakeRange = 3;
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
                this.health = 40;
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
                this.wakeRange = 2;
                if (!this.hasFlag(16384)) {
                    if (this.attributes[10] == 11) {
                        this.setAnimation(this.attributes[6], 0);
                    }
                    else {
                        this.setAnimation(Unit.kind41Anims[this.attributes[10]], 0);
                    }
                    setScript(LevelData.tablesByIndex[31], 1);
                    if (this.hasFlag(4)) {
                        this.facing = this.attributes[11];
                        if (this.attributes[10] == 11) {
                            this.layer = 102;
                        }
                    }
                    else if (this.state == 1004) {
                        this.drawLayer = 79;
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
                    (Unit.activeCommander = createSprite(15, 25, Unit.player2.tileX, Unit.player2.tileY, 0, 0)).addFlags(this.unitFlags);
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
                    this.health = this.attributes[9];
                    if (this.hasFlag(4)) {
                        this.counters[0] = 58;
                        this.counters[1] = 53;
                    }
                    else {
                        this.counters[0] = 59;
                        this.counters[1] = 67;
                    }
                }
                this.drawLayer = 100;
                break;
            }
            case 3: {
                this.addFlags(256);
                break;
            }
            case 44: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[34], 0);
                // tryAction runs once for each matching entry among the first ten checkpointIds, so a
                // repeated id triggers it repeatedly. checkpointIds must hold at least ten entries.
                for (int i = 0; i < 10; ++i) {
                    if (this.unitId == Unit.checkpointIds[i]) {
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
                this.wakeRange = 2;
                break;
            }
            case 42: {
                this.setAnimation(this.attributes[6], 0);
                setScript(LevelData.tablesByIndex[32], 1);
                this.timer = 0L;
                this.drawLayer = 80;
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
                this.health = 30;
                this.counters[4] = this.posX;
                this.counters[5] = this.posY;
                break;
            }
            case 53: {
                if (!this.hasFlag(16384)) {
                    this.state = 1000;
                    this.health = 0;
                    this.facing = 0;
                    this.addFlags(32);
                    // The collision region must exist before triggerBounds is read. counters 0 and 1
                    // split it into 4 columns and 5 rows, so a 200 by 100 region gives 50 and 20.
                    this.updateCollisionRegion();
                    this.counters[0] = (this.triggerBounds[2] - this.triggerBounds[0]) / 4;
                    this.counters[1] = (this.triggerBounds[3] - this.triggerBounds[1]) / 5;
                    // For each of attributes[9] slots, this creates a kind 53 child one layer
                    // above, pointing back to this unit, plus a kind 15 sprite pointing at that
                    // child.
                    for (int k = 0; k < this.attributes[9]; ++k) {
                        final Unit sprite = createSprite(53, 111, this.tileX, this.tileY, 0, 0);
                        sprite.addFlags(292);
                        sprite.state = 1005;
                        sprite.layer = this.layer + 1;
                        sprite.drawLayer = 101;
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
                this.drawLayer = 150;
                this.setAnimation(this.attributes[6], 0);
                break;
            }
            case 52: {
                this.addFlags(4194304);
                if (this.attributes[7] == 0) {
                    this.hasFlag(1);
                    this.counters[1] = GameController.ml(this.attributes[14], GameController.timeScale) / 10;
                }
                // positiveCount counts the positive entries in attributes[8..11]. At least one must be
                // positive, because positiveCount is a divisor below.
                int positiveCount = 0;
                for (int l = 0; l < 4; ++l) {
                    if (this.attributes[l + 8] > 0) {
                        ++positiveCount;
                    }
                }
                // The entries share the circle: two entries give (angle180 / 2 << 1) = half a turn,
                // scaled to 360 degrees.
                this.counters[2] = (GameController.angle180 / positiveCount << 1) * 360 / GameController.angle360;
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
                    this.health = 60;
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
                this.health = 1;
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
                Unit.kind2Player = this;
                this.addFlags(256);
                // The unit is unflipped while its cells are read, then restored using flag 1
                // as read before.
                final boolean savedFlag = this.hasFlag(1);
                this.setFlipped(false);
                this.animation.play(29, 1);
                final int stepCount = this.animation.frameCount();
                // scan sequence 29 for the first step whose cell box differs horizontally
                for (int step = 0; step < stepCount; ++step) {
                    this.animator.readCellRect(29, step, 1, Unit.baseBox, this.unitFlags);
                    if (Unit.baseBox[0] != Unit.baseBox[2]) {
                        break;
                    }
                }
                // baseBox is shared scratch. After the loop it holds the first step whose box
                // differs horizontally, or the last step's box if none does.
                this.setFlipped(savedFlag);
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
                Unit.kind1Player = this;
                Unit.power = 5;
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

private static int timeScaled(final int value) {
        return GameController.ml(value, GameController.timeScale);
    }

private void draw() {
        // Kinds 61 and 6 also drop their cooldown each time they are drawn.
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
     * Draws three rectangles offset by -1, 0 and +1 pixel, in colors color1, color2 and color3. The corners
     * are world coordinates shifted by the camera.
     */
    private static void drawBorderedRect(final int x1, final int y1, final int x2, final int y2, final int color1, final int color2, final int color3) {
        GameController.screenGraphics.setColor(color1);
        GameController.drawRect(GameController.screenGraphics, x1 - Unit.cameraX - 1, y1 - Unit.cameraY - 1, x2 - Unit.cameraX - 1, y2 - Unit.cameraY - 1);
        GameController.screenGraphics.setColor(color2);
        GameController.drawRect(GameController.screenGraphics, x1 - Unit.cameraX, y1 - Unit.cameraY, x2 - Unit.cameraX, y2 - Unit.cameraY);
        GameController.screenGraphics.setColor(color3);
        GameController.drawRect(GameController.screenGraphics, x1 - Unit.cameraX + 1, y1 - Unit.cameraY + 1, x2 - Unit.cameraX + 1, y2 - Unit.cameraY + 1);
    }

private boolean applyFlags(final int recordFlags) {
        // The checks run in order. Bit 0x2 or 0x4 disables the unit and returns false. Bit 0x10
        // adds flag 16 and returns false. Otherwise flag 32 follows bit 0x8 and the result is
        // true.
        if ((recordFlags & 0x2) != 0x0) {
            this.disable();
            return false;
        }
        if ((recordFlags & 0x4) != 0x0) {
            this.disable();
            return false;
        }
        if ((recordFlags & 0x10) != 0x0) {
            this.addFlags(16);
            return false;
        }
        if ((recordFlags & 0x8) != 0x0) {
            this.addFlags(32);
        }
        else {
            this.clearFlags(32);
        }
        return true;
    }

public final boolean setScript(int[] script, int flags)
	{
		// recordIndex is reset first, so a null script leaves no stale record selected.
		recordIndex = -1;
		this.script = script;
		if (this.script == null) return false;
		if ((flags & 0x01) != 0) {
			int length = this.script.length, currentId = animation.animId;
			// Each script record is 7 ints: [0] action (code in the high 16 bits, frame in the low
			// 12), [1] jump action, [2] animation, [3] target value, [4] X speed, [5] Y speed, [6]
			// record flags. Bit 0x01 resumes at the first record whose animation matches the one
			// already playing.
			for (int index = 0; index < length; index += 7) {
				if (this.script[index + 2] == currentId) {
					runAction(this.script[index], 0);
					return true;
				}
			}
			return false;
		}
		return runAction(this.script[0], 0);
	}

private void applyAction(int value, boolean force)
	{
		if (stateFlags == 0x029A0000) {
			setAnimation(0, 2);
			return;
		}
		int target;
		// 0xFADEBEAD means no value
		if ((value & 0x80000000) != 0) {
			target = value & 0x7FFFFFFF;
		} else if ((script[recordIndex + 6] & 0x2) == 0) {
			target = script[recordIndex + 2];
			if (target == 0xFADEBEAD) return;
			if (this.kind == 6 && this.state != 1018) {
				// Each remap below adds the same 37 (9 becomes 46). When behavior 0x1 has already
				// added 37, the ids no longer match, so the offset is never applied twice.
				if (this.hasBehavior(0x1)) target += 37;
				if (this.attributes[11] >= 2 && this.attributes[11] <= 4) {
					if (target == 9) target = 46;
					else if (target == 12) target = 49;
					else if (target == 23) target = 60;
					else if (target == 15) target = 52;
					else if (target == 18) target = 55;
				}
			} else if (this.kind == 41 && this.attributes[10] == 7) {
				target += this.facing;
			} else if (this.kind == 26) {
				target = this.animForFacing(target, this.facing);
			} else if (this.kind == 10 && this.state == 1001) {
				target = pickupTakenAnims[this.counters[3]];
			}
		} else {
			target = script[recordIndex + 2];
			if (target == 0xFADEBEAD) return;
		}
		// The low 12 bits are the animation id. The high bits are passed on as setAnimation flags,
		// with forward play and restart-if-same always set.
		setAnimation(target & 0xFFF, (target & 0xFFFFF000) | 0x2 | 0x1);
	}

public final void moveTo(int newFlags, int newState)
	{
		// Hooks run before the fields change, so they see the state being left. previousAction keeps
		// the old stateFlags + state sum.
		leaveState();
		onEvent(newFlags, newState);
		previousAction = stateFlags + state;
		stateFlags = newFlags;
		state = newState;
		recordIndex = -1;
	}

public final boolean tryAction(int newFlags, int requestedState, int exFlags)
	{
		if (GameController.gameState == 15) {
			switch (requestedState) {
				case 1004:
					if (GameController.playMode != 2 && kind != 41)
						GameController.startSound(7);
					break;
				case 1008:
				case 1048:
					if (kind != 8 && kind != 50) {
						if (GameController.isAudioPlaying()) {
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
		lastRequestedFlags = newFlags;
		lastRequestedState = requestedState;
		if (!(lastRequestedFlags == newFlags && lastRequestedState == requestedState)) {
			newFlags = lastRequestedFlags;
			requestedState = lastRequestedState;
		}
		final int newState = requestedState;
		final int oldFlags = stateFlags;
		final int oldState = state;

		if (newFlags == 0xFFFF0000) {
			newFlags = stateFlags;
		}
		if (newFlags + newState == 0x029C0000) {
			recycle(true);
			return true;
		}

		final int searchArg = newState;
		int searchIndex = -1;
		if (script != null) {
			int searchFrame = searchArg & 0x0FFF;
			int found = -1;
			int length = script.length;
			int code;
			// 0xFFFF0000 stands for the current stateFlags. An argument of 0xFFFF matches the
			// first record with that code, whatever its frame.
			final int searchCode = (newFlags == 0xFFFF0000) ? stateFlags : newFlags;
			for (int k = 0; k < length; k += 7) {
				code = (script[k] & 0xFFFF0000);
				if (code == searchCode) {
					if (searchArg == 0xFFFF) {
						found = k;
					} else if ((script[k] & 0x0FFF) == searchFrame) {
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
		// With no matching record, the state is still recorded and chainedAction is cleared, unless
		// exFlags has bit 0x08000000. The result is still false.
		if (index < 0) {
			if ((exFlags & 0x08000000) == 0) {
				previousAction = stateFlags + state;
				stateFlags = newFlags;
				state = newState;
				chainedAction = -1;
				recordIndex = -1;
			}
			return false;
		}

		if (newFlags == 0x029A0000) {
			if (!applyFlags(script[index + 2])) {
				return true;
			}
		}
		// Bit 0x40000 guards the leave and enter hooks: a tryAction nested inside a hook sees the
		// bit and skips both hooks instead of running them again.
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			if (recordIndex >= 0) leaveState();
			clearFlags(0x40000);
		}
		// onEvent runs before stateFlags and state change, so hooks compare the old state with the
		// incoming one (onEvent tests the old stateFlags when entering 0x00020000).
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			onEvent(newFlags, newState);
			clearFlags(0x40000);
		}
		previousAction = stateFlags + state;
		stateFlags = newFlags;
		state = newState;
		chainedAction = script[index + 1];
		recordIndex = index;
		targetValue = script[recordIndex + 3];
		final int oldVelX, oldVelY, flagsValue;
		if (targetValue == 0xFFFFD8E8) {
			// This writes the flag back into the shared record, so every later use of this record
			// also reads GameController.currentTargetId.
			script[index + 6] = (script[index + 6] | 0x800);
		}
		if (((script[index + 6]) & 0x0800) != 0) {
			targetValue = GameController.currentTargetId;
		}
		applyAction(exFlags, true);
		if (((flagsValue = script[recordIndex + 6]) & 0x00040000) == 0) {
			waitCounter = 0;
		}
		oldVelX = velocityX;
		oldVelY = velocityY;
		if (script[index + 4] != 0xFADEBEAD && (exFlags & 0x20000000) == 0
				&& (newState != 1003
						|| !rectsOverlap(player2.bounds, attackBox))) {
			velocityX = script[index + 4];
			if (hasFlag(1))
				velocityX = -velocityX;
			if ((flagsValue & 0x00008000) != 0) velocityX += oldVelX;
		}
		if (script[index + 5] != 0xFADEBEAD && (exFlags & 0x10000000) == 0) {
			setSpeedY(script[index + 5]);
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
			setFlipped(!hasFlag(1));
		}
		switch (this.kind) {
			case 2:
				if (this.stateFlags == 0x00020000 && this.state == 101) {
					// Entering 101 from 109 restores the X speed that onEvent saved when 109
					// began. savedSpeedX is zeroed either way.
					if ((oldFlags == 0x00020000 && oldState == 109)
							|| (this.hasBehavior(0x08))) {
						this.setSpeedY(verticalSpeed);
						this.setSpeedX(savedSpeedX);
					}
					savedSpeedX = 0;
				} else if (this.stateFlags == 0x00020000 && this.state == 105 && this.carrier != null
						&& this.carrier.kind == 27 && this.carrier.state == 1029) {
					// 65536 is 0x00010000 with argument 0. The unit is then moved by the carrier's
					// motion for this time step.
					this.tryAction(65536, 0, 0);
					this.posX += GameController.ml(this.carrier.velocityX, GameController.timeScale);
					this.posY += GameController.ml(this.carrier.velocityY, GameController.timeScale);
				}
				break;
			case 41:
				if (this.state == 1051) {
					this.setSpeedX(this.attributes[7] << 8);
					this.setSpeedY(this.attributes[8] << 8);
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
		// -1 means "follow chainedAction". A chainedAction of -1 ends the chain and returns false.
		if (action == -1)
			action = chainedAction;
		if (action != -1)
			return tryAction(action & 0xFFFF0000, action & 0x0000FFFF, flags);
		return false;
	}

private boolean onEvent(int newFlags, int newState)
	{
		if (player2 == this && !isTwoPlayer() && newFlags == 0x00020000) {
			if (stateFlags == 0x00040000)
				addBehavior(0x02000000);
			else
				clearBehavior(0x02000000);

		}

		switch (kind) {
			case 2:
				// By operator precedence, this breaks unless newFlags is 0x00020000 and newState is 109.
				// The first clause can never hold in that case.
				if (newFlags == 0x00040000 && newState == 20 && !isTwoPlayer()
						|| newFlags != 0x00020000 || newState != 109)
					break;
				savedSpeedX = velocityX;
				break;
			case 6:
				if (newState == 1008) {
					spawnUnit(attributes[13]);
				} else if (newState == 1018) {
					recycle(true);
				} else if (newState == 1017) {
					health = 0;
					if (child != null)
						child.recycle(true);
					child = null;
				} else if (newFlags == 0x00060000 && newState == 1003) {
					focusedActor = this;
				}
				break;
			case 8:

				if ((newState != 1007) && (newState != 1010))
					break;
				Unit target;
				if ((target = findEntity(attributes[7], false)) != null) {
					target.enable();
					target.drawLayer = 100;
					resortEntity(target);
					if (target.kind == 6)
						target.counters[7] = unitId;
				}
				spawnUnit(attributes[8]);
				break;
			case 10:
				if (newFlags == 0 && newState == 1001) {
					idleTicks = 0;
					if (animation.animId == 7) {
						if (power < 5) {
							if (GameController.powerUpAnimation == null) {
								(GameController.powerUpAnimation = new Animation()).setSprite(
										GameController.sprites[8]);
								GameController.powerUpAnimation.play(6, 1);
							}
							if (!isOutOfPower())
								power++;
						}
						GameController.startSound(14);
					} else if (animation.animId == 12) {
						if (GameController.powerUpAnimation == null && power < 5) {
							(GameController.powerUpAnimation = new Animation()).setSprite(
									GameController.sprites[8]);
							GameController.powerUpAnimation.play(6, 1);
						}
						if (!isOutOfPower())
							power = 5;
						GameController.startSound(14);
					} else if (animation.animId == 14) {
						timer = 50;
						GameController.startSound(7);
						blueScore++;
					} else if (animation.animId == 41) {
						GameController.startSound(14);
						bonusCount++;
						bonusTotal++;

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
							// bonusCount has already been incremented. With bonusCount 2, slot 0
							// loops 28, slot 1 plays 30 once, and slot 2 loops 29.
							if (slot < (bonusCount - 1))
								GameController.bonusAnimations[slot].play(28, -1);
							else if (slot == (bonusCount - 1))
								GameController.bonusAnimations[slot].play(30, 1);
							else
								GameController.bonusAnimations[slot].play(29, -1);
						}
						GameController.bonusDisplayTimer = 60;
					} else if (animation.animId == 15) {
						GameController.startSound(14);

						if (++lifeCount > 99)
							lifeCount = 99;
						lifePickups++;
					}
					drawLayer = 150;
					resortEntity(this);
					// Index 0 of pickupAnims is never matched. If no entry matches, counters[3]
					// keeps its value.
					if ((counters[3]) <= 0) {
						int index;
						for (index = 1; index < pickupAnims.length; index++)
							if ((pickupAnims[index]) == animation.animId)
								break;
						if (index < pickupAnims.length)
							(counters[3]) = index;
					}
				} else if ((newFlags == 0) && (newState == 1008)) {
					idleTicks = 0;
					player2.performAction(4, this);
					player2.setFlipped(hasFlag(1));
					GameController.stopAudio();
					if (GameController.delayAfterStop) {
						try {
							Thread.sleep(200L);
						} catch (InterruptedException ex) {
						}
					}
				} else if (newFlags == 0 && newState == 1007) {
					clearFlags(32);
				} else if (newFlags == 0 && newState == 1009) {
					addFlags(32);
				} else if (newFlags == 0 && newState == 1002) {
					GameController.startSound(14);
				}
				break;
			case 24:
				if (newState == 1001) {
					spawnUnit(attributes[7]);

					// usedIdCount counts and indexes usedIds. The save below writes 400 of them,
					// so usedIds must hold at least 400.
					usedIds[usedIdCount++] = (short) unitId;
				}
				break;
			case 26:
				if (newState == 1000) {
					timer = 3000;
				} else if (newState == 1008) {
					spawnUnit(attributes[10]);
				} else if (newFlags == 0x00060000 && newState == 1003) {
					focusedActor = this;
				}
				break;
			case 27:
				if (newState == 1006) {
					timer = 1000;
				} else if (newState == 1004) {
					timer = 1000;
				} else if (newState == 1003) {
					clearBehavior(0x00000002);
				} else if (newState == 1022 || newState == 1026) {
					timer = attributes[13];
				}
				break;
			case 31:
				if (newState == 1002)
					GameController.startSound(19);
				break;
			case 33:
				if (newState == 1008)
					addFlags(2);
				else if (newState == 1001 || newState == 1009)
					counters[0] = 60;
				else if (newState == 1007 || newState == 1011)
					clearFlags(2);
				break;
			case 36:
				if (newState == 202)
					timer = 500;
				else if (newState == 0) {
					if (hasFlag(1))
						clearFlags(1);
				} else if (newState == 54) {
				} else if (newState == 204)
					cooldown = 0;
				break;
			case 38:
				if ((newState == 1001)) {
					tileY = cameraY;
					posY = tileY << 8;
					drawLayer = 150;
					resortEntity(this);
				}
				break;
			case 39:
				if ((newFlags == 0) && (newState == 1001))
					recycle(true);
				break;
			case 40:
				if (newState == 1002 && (target = findEntity(attributes[9], false)) != null) {
					target.enable();
					target.drawLayer = 100;
					target.posX = posX;
					target.posY = posY;
					target.velocityX = velocityX;
					target.velocityY = velocityY;
					resortEntity(target);
				}
				break;
			case 41:
				if (newState == 1001 || newState == 1015)
					timer = ((attributes[8]) & 0xFFFF);
				if (hasFlag(4)) {
					if (newState == 1015 || newState == 1013 || newState == 1007 || newState == 1001) {
						drawLayer = 100;
						resortEntity(this);
					} else {
						drawLayer = 101;
						resortEntity(this);
					}
				}
				break;
			case 44:
				if (newState == 1001) {
					int col = tileX, row = tileY;
					// Either nonzero attribute replaces the unit's own tile as the saved position.
					if (attributes[11] != 0 || attributes[12] != 0) {
						col = (attributes[11]);
						row = (attributes[12]);
					}
					checkpointIds[checkpointCount++] = (short) unitId;
					// The offsets are fixed and sized by type: ints take 4 bytes, for example 10
					// to 13. Card entries fill offsets 44 to 843, since 44 + 2*399 = 842.
					GameController.writeByte(GameController.saveBuffer, 9, (byte) player2.kind);
					GameController.writeInt(GameController.saveBuffer, 10, player2.unitFlags);
					GameController.writeInt(GameController.saveBuffer, 14, player2.behaviorFlags);
					GameController.writeByte(GameController.saveBuffer, 18, (byte) power);
					GameController.writeShort(GameController.saveBuffer, 21, (short) coinCounter);
					GameController.writeShort(GameController.saveBuffer, 23, (short) coins);
					GameController.writeShort(GameController.saveBuffer, 25, (short) blueScore);
					GameController.writeByte(GameController.saveBuffer, 27,
							GameController.currentLevel);
					GameController.writeByte(GameController.saveBuffer, 28, lifePickups);
					GameController.writeByte(GameController.saveBuffer, 29, bonusCount);
					GameController.writeByte(GameController.saveBuffer, 30, bonusTotal);
					GameController.writeByte(GameController.saveBuffer, 19, lifeCount);
					// Tile coordinates are stored shifted left by 8, matching posY = tileY << 8
					// elsewhere.
					GameController.writeInt(GameController.saveBuffer, 32, col << 8);
					GameController.writeInt(GameController.saveBuffer, 36, row << 8);
					GameController.writeByte(GameController.saveBuffer, 40, (byte) player2.facing);
					GameController.writeShort(GameController.saveBuffer, 42, usedIdCount);
					for (int i = 0; i < 400; i++)
						GameController.writeShort(GameController.saveBuffer, 44 + (i << 1),
								usedIds[i]);

					GameController.saveRecord("Asterix",
							GameController.saveBuffer);

					GameController.startSound(14);
				}
				break;
			case 50:
				if (newState == 3002) {
					spawnUnit(attributes[7]);
					guardTarget = null;
				}
				break;
			case 55:
				if (newFlags == 0x00060000 && newState == 1003) {
					focusedActor = this;
				}
				break;
			case 58:
				if (newState == 1001 || newState == 1004) {
					player2.performAction(1, this);
				} else if (newState == 1008 || newState == 1009) {
					if (velocityX == 0 && velocityY == 0) {
						moveTowardTarget(player2.posX, player2.posY, Layout.shotSpeed, GameController.ml(
								Layout.shotSpeed, GameController.timeScale), -1, null);
					}
				}
				break;
			case 61:
				if (newState == 1037) {
					player2.performAction(1, this);
				} else if (newState == 1008) {
					if (GameController.isAudioPlaying()) {
						try {
							Thread.sleep(500L);
						} catch (Exception ex) {
						}
					}
					GameController.startSound(10);
					spawnUnit(attributes[14]);
				} else if (newFlags == 0x00060000 && newState == 1003) {
					GameController.startSound(9);
					focusedActor = this;
				}
				break;
		}
		// For every kind, 3002 drops the child link and recycles this unit, after any per-kind
		// handling above.
		if (newState == 3002) {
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

final void disable()
	{
		clearFlags(0x1000);
		addFlags(0x800);
	}

	/**
	 * 0x800 and 0x1000 are kept mutually exclusive; disable swaps them back.
	 */
	final void enable()
	{
		clearFlags(0x800);
		addFlags(0x1000);
		attributes[4] |= 0x1000;
	}

final boolean hasFlag(int mask)
	{
		if ((unitFlags & mask) != 0)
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
		unitFlags |= mask;
	}

final void addBehavior(int mask)
	{
		behaviorFlags |= mask;
	}

final void clearFlags(int mask)
	{
		unitFlags &= ~mask;
	}

final void clearBehavior(int mask)
	{
		behaviorFlags &= ~mask;
	}

private boolean isFlipped()
	{
		return hasFlag(1);
	}

private static boolean isZero(int value)
	{
		if (value == 0)
			return true;
		return false;
	}

private void setFlipped(boolean flipped)
	{
		if (flipped == hasFlag(1))
			return;
		if (flipped)
			unitFlags |= 1;
		else
			unitFlags &= ~1;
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
		// The ground tile picks the slope: 5 and 6 give Y equal to plus or minus X, and 11 to 14 give
		// plus or minus half of X. With X 512 on ground tile 11, Y is 256. A negative Y is clamped to 0.
		if (groundTile == 5) {
			setSpeedX(velocityX);
			setSpeedY(velocityX);
			if (velocityY < 0)
				velocityY = 0;
		} else if (groundTile == 6) {
			setSpeedX(velocityX);
			setSpeedY(-(velocityX));
			if (velocityY < 0)
				velocityY = 0;
		} else if ((groundTile == 11) || (groundTile == 12)) {
			setSpeedX(velocityX);
			setSpeedY((velocityX) >> 1);
			if (velocityY < 0)
				velocityY = 0;
		} else if ((groundTile == 14) || (groundTile == 13)) {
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
      
      upHeld = false;
      downHeld = false;
      upPressed = false;
      downPressed = false;
      zeroPressed = false;
      zeroHeld = false;
      upLeftHeld = false;
      upRightHeld = false;
      upLeftPressed = false;
      upRightPressed = false;
      leftPressed = false;
      rightPressed = false;
      leftHeld = false;
      rightHeld = false;
      fireReleased = false;
      firePressed = false;
      downLeftPressed = false;
      downRightPressed = false;
      downLeftHeld = false;
      downRightHeld = false;
      GameController.clearKeyStates();
      
   }

   /**
    * Never true unless acceptsInput(). True for leftPressed with flag 1 set or rightPressed with it clear, the
    * key toward the facing; isBackPressed mirrors this.
    */
   private boolean isForwardPressed()
   {
      if(!acceptsInput())
      {
         return false;
      }
      boolean flipped = hasFlag(1);
      if(((leftPressed) && (flipped)) || ((rightPressed) && (!flipped)))
      {
         return true;
      }
      return false;
   }

private boolean isBackPressed()
   {
      if(!acceptsInput())
      {
         return false;
      }
      boolean flipped = hasFlag(1);
      if(((leftPressed) && (!flipped)) || ((rightPressed) && (flipped)))
      {
         return true;
      }
      return false;
   }

   /**
    * True when any of the six down-key flags is set (down, down-left and down-right, held or
    * pressed).
    */
   private static boolean isDownInput()
   {
      if((!downHeld) && (!downPressed) && (!downLeftHeld) && (!downLeftPressed) && (!downRightHeld) && (!downRightPressed))
      {
         return false;
      }
      return true;
   }

   // true when a neighbouring tile is of type 10 and the unit is not carried
   private boolean touchesTile10()
   {
      if(carrier!=null)
      {
         return false;
      }
      return (leftSideTile==0x0A) || (rightSideTile==0x0A) || (headTile==0x0A) || (groundTile==0x0A);
   }

private void resetState()
   {
      moveTo(458752, 100);
      setFacingAnimation(57, facing, 32);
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
      if((!upRightHeld) && (!upRightPressed))
      {
         if((!downRightHeld) && (!downRightPressed))
         {
            if((!upLeftHeld) && (!upLeftPressed))
            {
               if((!downLeftHeld) && (!downLeftPressed))
               {
                  if((!downHeld) && (!downPressed))
                  {
                     if((!upHeld) && (!upPressed))
                     {
                        if((!leftHeld) && (!leftPressed))
                        {
                           if((!rightHeld) && (!rightPressed))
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
      // Tile type 9 stops the unit only when it lies on the side the unit faces: leftSideTile with
      // facing 2, rightSideTile with 3, headTile with 0, groundTile with 1. Carried units, and units whose
      // player2 has behavior 0x10000, ignore it.
      boolean blockedAhead = ((carrier==null) && (!player2.hasBehavior(0x10000)))?((leftSideTile==9 && facing == 2) || (rightSideTile==9 && facing == 3) || (headTile == 9 && facing == 0) || (groundTile==9 && facing==1)):false;    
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
      if(isAnimInRange(22))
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
            setFacingAnimation(2, facing, 0);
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
            if((velocityX < 0) && ((leftSideTile==0x0A) || (leftSideTile==0x09)))
            {
               facing = 2;
               moving = true;
            }
            else
            {
               if((velocityX > 0) && ((rightSideTile==0x0A) || (rightSideTile==0x09)))
               {
                  facing = 3;
                  moving = true;
               }
               else
               {
                  if((velocityY < 0) && ((headTile==0x0A) || (headTile==0x09)))
                  {
                     facing = 0;
                     moving = true;
                  }
                  else
                  {
                     if((velocityY > 0) && ((groundTile==0x0A) || (groundTile==0x09)))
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
            if(!isAnimInRange(2))
            {
               setFacingAnimation(2, facing, 2);
               addBehavior(1048576);
            }
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            velocityY = decelerateToZero(velocityY, SPEED_STEP, facing==0);
            // Once both speeds reach zero the slide ends in state 22 and momentum is cleared.
            if((velocityX==0) && (velocityY==0))
            {

               if(!isAnimInRange(22))
               {
                  setFacingAnimation(22, facing, 2);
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
            if(isIdleAnim())
            {
               stop();
               return true;
            }
            // idleTicks only grows while a direction is held. After more than 10 such ticks,
            // releasing enters the slowdown state 22; a shorter press stops the unit at once.
            if((idleTicks > 10) && (!hasBehavior(0x10000)))
            {
               if((!isAnimInRange(2)) && (!isAnimInRange(22)))
               {
                  setFacingAnimation(22, facing, 2);
                  idleTicks = 0;
               }
            }
            else
            {
               setFacingAnimation(2, facing, 0);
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
            setFacingAnimation(8, direction, 0);
            if(direction!=facing)
            {
               resetMovement(direction, facing);
               // reversing keeps half of the current speed as momentum
               boolean reversing = (direction==2 && facing==3) || (direction==3 && facing==2) || (direction==0 && facing==1) || (direction==1 && facing==0);
               int halfX = reversing ? Math.abs(velocityX)>>1 : 0;
               int halfY = reversing ? Math.abs(velocityY)>>1 : 0;
               momentumX += hasFlag(1)?-halfX:halfX;
               momentumY += direction==0?-halfY:halfY;
            }
            facing = direction;
            // On a type 10 tile, momentum decays toward zero and step is made non-positive, so the
            // force below never exceeds JUMP_SPEED.
            if(touchesTile10())
            {

                  if((facing==0x02) || (facing==0x03))
                  {
                     momentumX = decelerateToZero(momentumX, SPEED_STEP, hasFlag(1));
                     step = momentumX;                  
                  }
                  else
                  {
                     momentumY = accelerateToZero(momentumY, SPEED_STEP, facing==0x00);
                     step = momentumY;                     
                     
                  }
                  if(step > 0)
                  {
                     step = -step;
                  }
            }
         }
         else
         {
            setFacingAnimation(8, facing, 0);
         }
         // While on a type 10 tile, leftover velocity decays each tick as well.
         if(touchesTile10())
         {
            velocityX = decelerateToZero(velocityX, SPEED_STEP, hasFlag(1));
            if(velocityY != 0)
            {
               velocityY = accelerateToZero(velocityY, SPEED_STEP, velocityY < 0);
            }
         }
         if(!touchesTile10())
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
    * Only units with flag 4 are adjusted: direction 1 adds 1, direction 0 adds 2, and any other direction
    * leaves base unchanged.
    */
   private int animForFacing(int base, int direction) {
      int adjusted = base;
      if (this.hasFlag(4)) {
         if (direction == 1) {
            adjusted = base + 1;
         } else if (direction == 0) {
            adjusted = base + 2;
         }
      }

      return adjusted;
   }

   /**
    * With behavior 0x10000, ids 2, 8 and 0x29 are swapped for alternates, chosen by behavior
    * 0x40000.
    */
   private void setFacingAnimation(int animId, int direction, int flags) {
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
      // direction 0 uses id+2. A zero velocityX leaves setFlipped untouched.
      if(direction == 0x02 || direction == 0x04 || direction == 0x06)
      {
         setAnimation(resolvedId, flags);
         addFlags(1);
      }
      else
      {
         if(direction == 0x03 || direction == 0x05 || direction == 0x07)
         {
            setAnimation(resolvedId, flags);
            clearFlags(1);         
         }
         else
         {
            if(direction==0x01)
            {
               setAnimation(resolvedId + 1, flags);
               if(velocityX < 0)
               {
                  setFlipped(true);
               }
               else
               {
                  if(velocityX > 0)
                  {
                     setFlipped(false);
                  }
               }

            }
            else
            {
               if(direction==0x00)
               {
               
                  setAnimation(resolvedId + 2, flags);
                  if(velocityX < 0)
                  {
                     setFlipped(true);
                  }
                  else
                  {
                     if(velocityX > 0)
                     {
                        setFlipped(false);              
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Matches baseAnim, baseAnim+1 or baseAnim+2, the three ids setFacingAnimation may pick for one animation.
    */
   private boolean isAnimInRange(int baseAnim)
   {
      if(animation.animId >= baseAnim && animation.animId <= baseAnim + 0x02)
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
         if(!touchesTile10())
         {
            setSpeedY(0);
         }

      }
      else
      {
         if(direction == 0x03)
         {

            setSpeedX(force);
            if(!touchesTile10())
            {
               setSpeedY(0);
            }
         }
         else
         {
            if(direction == 0x01)
            {

               if(!touchesTile10())
               {
                  setSpeedX(0);
               }
               setSpeedY(force);
            }
            else
            {
               if(direction == 0x00)
               {
                  if(!touchesTile10())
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

private boolean isKind29() {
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
      if (this.hasFlag(4) && !this.isKind29())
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
         if (this.hasFlag(4) && !this.isKind29())
         {
            this.setFacingAnimation(animId, this.facing, 0);
         } else {
            this.setAnimation(animId, 0);
         }
      }

      this.setSpeedX(GameController.md(GameController.ml(speed, targetDx), dist));
      this.setSpeedY(GameController.md(GameController.ml(speed, targetDy), dist));
      return false;
   }

   /**
    * Returns true and stops once within distance. Otherwise speed points toward (x, y), and an
    * axis with zero offset keeps its current speed.
    */
   private boolean approachPoint(int x, int y, int step, int distance)
   {
      int targetDx = x - this.posX;
      int targetDy = y - this.posY;
      int dist = distanceEstimate(targetDx, targetDy);
      if (dist <= distance)
      {
         this.stop();
         return true;
      } else {
         this.setFlipped(targetDx < 0);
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
    * with the sign taken from flag 1 and newDirection.
    */
   private void resetMovement(int newDirection, int oldFacing)
   {
      this.momentumY = (this.momentumX = 0);
      if(newDirection != oldFacing)
      {
         if(touchesTile10())
         {
            momentumX = hasFlag(1)?-RUN_SPEED:RUN_SPEED;
            momentumY = newDirection==0?-RUN_SPEED:RUN_SPEED;
         }
      }
   }

private boolean isIdleAnim()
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
      if((isTwoPlayer() && isAnimInRange(0x02)) || ((!isTwoPlayer()) && animation.animId == 0x02))
      {
         if(timer > 4000)
         {

            // The single-player player2 uses animation 87 when it stands at a ledge; otherwise 44
            // or 45 is picked at even odds.
            if(isAtLedge() && player2==this && !isTwoPlayer())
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
      if(isAnimReady() && isIdleAnim())
      {
         if(isTwoPlayer())
         {
            setFacingAnimation(0x02, facing, 0);
         }
         else
         {
            setAnimation(0x02, 0);
         }
      }

   }

private void enterBaseState()
   {
      moveTo(393216, 0);
   }

private void tick() {
        // Free camera: the direction keys move the view directly.
        if (GameController.freeCamera) {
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
            cameraOwner.addFlags(16777216);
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
                    setFlipped(child.posX < posX);
                    setAnimation(8, 0);
                    steerToward(Layout.walkSpeed, child.posX, child.posY);
                    recordHistory();
                    return;
                }
            } else if (child != null && child.kind == 20) {
                steerToward(Layout.walkSpeed, child.posX, child.posY);
                this.facing = directionTo(child.posX - posX, child.posY - posY);
                setFacingAnimation(8, this.facing, 0);
                return;
            }
        }
        if (hasBehavior(16384)) {
            if (GameController.tickCounter > 15) {
                cameraOwner.addFlags(16777216);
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
                if (popupShown) {
                    setFacingAnimation(2, this.facing, 0);
                    dismissPopup();
                    stop();
                    return;
                }
                switch (state) {
                    case 0:
                        {
                            player2.clearBehavior(2);
                            if (isOutOfPower()) {
                                // Running out of live units ends in state 54 with animation 96 and
                                // stamps lastActionTime.
                                lastActionTime = System.currentTimeMillis();
                                stop();
                                moveTo(393216, 54);
                                setAnimation(96, 2);
                                return;
                            }
                            if (!acceptsInput()) {
                                return;
                            }
                            tryIdle();
                            handleIdle();
                            if (groundTile == 5 && velocityY > 0) {
                                setFacingAnimation(22, this.facing, 2);
                                return;
                            }
                            if (update()) {
                                if (hasBehavior(65536)) {
                                    if (fireReleased && state != 40) {
                                        clearBehavior(65536);
                                        stop();
                                        moveTo(393216, 40);
                                        setFacingAnimation(!hasBehavior(262144) ? 135 : 75, this.facing, 2);
                                    }
                                } else {
                                    if (fireReleased && state != 2) {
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
                                            if (touchingRival) {
                                                GameController.startSound(17);
                                            } else {
                                                GameController.startSound(16);
                                            }
                                        }
                                        stop();
                                        moveTo(393216, 2);
                                        if (!touchingRival) {
                                            setFacingAnimation(29, this.facing, 2);
                                        } else {
                                            if (frontRival != null) {
                                                this.facing = directionTo(frontRival.posX - posX, frontRival.posY - posY);
                                            }
                                            // Facings 0 to 3 all play animation 93. Any other facing
                                            // plays nothing.
                                            switch (this.facing) {
                                                case 0:
                                                    setFacingAnimation(93, this.facing, 2);
                                                    break;
                                                case 1:
                                                    setFacingAnimation(93, this.facing, 2);
                                                    break;
                                                case 2:
                                                    setFacingAnimation(93, this.facing, 2);
                                                    break;
                                                case 3:
                                                    setFacingAnimation(93, this.facing, 2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    if (fireReleased && hasBehavior(268435456) && child != null) {
                                        setAnimation(50, -10000);
                                        moveTo(393216, 47);
                                        // The child is given 2000 ms. State 47 adds 1000 ms for
                                        // each tick that shouldExtendTimer() and fireReleased both
                                        // hold.
                                        child.timer = 2000L;
                                    }
                                    if (fireReleased && hasBehavior(536870912) && child != null) {
                                        child.releaseFollower();
                                        this.facing = child.facing;
                                        setFacingAnimation(48, this.facing, 0);
                                        moveTo(393216, 48);
                                        // Child state 1003 marks it as carried. On release, state
                                        // 48 sets it to 1000, and the follower in state 204 checks
                                        // for 1000.
                                        child.state = 1003;
                                    }
                                    // Behavior 512 set here is read on landing in mode 131072.
                                    // There it is cleared and control switches to kind2Player.
                                    if ((isDownInput() || fireReleased) && hasBehavior(64) && isTwoPlayer()) {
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
                                    if (activeCommander == null && isHeavyUnit() && groundTile == 4) {
                                        if (!hasBehavior(131072) && !hasBehavior(1073741824)) {
                                            releaseFollower();
                                        } else if (hasBehavior(131072)) {
                                            // The target counts as near the top when its box top
                                            // sits within a quarter screen height of the camera.
                                            // Example: screenHeight 320 gives a threshold of 80.
                                            if (kind1Player.bounds[1] - cameraY < Layout.screenHeight / 4) {
                                                followWithOffset(kind1Player, 20, 0, 1);
                                            } else {
                                                followWithOffset(kind1Player, 19, 0, 1);
                                            }
                                        } else {
                                            followWithOffset(kind1Player, 21, 0, 1);
                                        }
                                        // Control passes to kind2Player in single-player mode and
                                        // to kind1Player in two-player mode. The new player2
                                        // restarts in state 0, and a commander sprite with a 5000
                                        // timer is spawned at its position.
                                        if (zeroHeld && GameController.difficulty > 2 && (hasBehavior(131072) || hasBehavior(1073741824))) {
                                            releaseFollower();
                                            if (!isTwoPlayer()) {
                                                kind2Player.moveTo(393216, 0);
                                                kind2Player.setFacingAnimation(2, this.facing, 0);
                                                player2 = kind2Player;
                                                cameraTarget = kind2Player;
                                            } else {
                                                kind1Player.moveTo(393216, 0);
                                                kind1Player.setFacingAnimation(2, this.facing, 0);
                                                player2 = kind1Player;
                                                cameraTarget = kind1Player;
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
                                setFacingAnimation(queuedAction, this.facing, 2);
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
                        // The isAnimInRange(41) guard keeps animation 41 and music 15 from restarting
                        // on every tick of state 5.
                        if (!isAnimInRange(41)) {
                            GameController.startSound(15);
                            setFacingAnimation(41, this.facing, 2);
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
                        if (groundTile != 5) {
                            moveTo(393216, 0);
                            setFacingAnimation(2, this.facing, 0);
                        }
                        break stateBlock;
                    case 21:
                        updateDeath();
                        break stateBlock;
                    case 29:
                        // Animations 136 and 78 are started only when neither is already running, so
                        // the animation is not restarted each tick.
                        if (!isAnimInRange(136) && !isAnimInRange(78)) {
                            if (!hasBehavior(262144)) {
                                setFacingAnimation(136, this.facing, 2);
                            } else {
                                setFacingAnimation(78, this.facing, 2);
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
                            guardTarget.drawLayer = 101;
                            // Attribute slot 7 moves from player2 to the spawned guard. player2 is
                            // left holding -1.
                            guardTarget.attributes[7] = player2.attributes[7];
                            player2.attributes[7] = -1;
                            guardTarget.updateBox();
                            clearBehavior(262144);
                        }
                        break;
                    case 47:
                        if (shouldExtendTimer() && fireReleased) {
                            child.timer += 1000L;
                        }
                        break stateBlock;
                    case 48:
                        if (!fireReleased && child != null) {
                            if (!hasBehavior(32)) {
                                if (groundTile == 5 && velocityY > 0) {
                                    this.facing = 1;
                                    tryAction(393216, 19, 0);
                                    return;
                                }
                                int dir;
                                // Only input along the facing axis moves the carry. Facings 2 and
                                // 3 use leftPressed (negative x) and rightPressed (positive x). Facings 0
                                // and 1 use upPressed (negative y) and downPressed (positive y). With no
                                // such input, animation 93 plays and the unit stands still.
                                if (((dir = this.facing) != 3 && dir != 2 || !leftPressed && !rightPressed) && (dir != 0 && dir != 1 || !upPressed && !downPressed)) {
                                    setFacingAnimation(93, this.facing, 0);
                                    setSpeedX(0);
                                    setSpeedY(0);
                                } else {
                                    if (leftPressed && (dir == 2 || dir == 3)) {
                                        setSpeedX(-Layout.carrySpeed);
                                        setSpeedY(0);
                                    } else if (rightPressed && (dir == 2 || dir == 3)) {
                                        setSpeedX(Layout.carrySpeed);
                                        setSpeedY(0);
                                    } else if (upPressed && (dir == 0 || dir == 1)) {
                                        setSpeedX(0);
                                        setSpeedY(-Layout.carrySpeed);
                                    } else if (downPressed && (dir == 0 || dir == 1)) {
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
                                    // The animation is set again only when the resolved animation
                                    // differs, so a running animation is not restarted every tick.
                                    if (animForFacing(nextAction, dir) != animation.animId) {
                                        setFacingAnimation(nextAction, dir, 0);
                                    }
                                }
                                // The child copies this unit's velocity so the two move as one.
                                child.velocityX = velocityX;
                                child.velocityY = velocityY;
                            }
                        } else {
                            // This runs when fireReleased is set or when there is no child. The
                            // child, if any, is set to state 1000 and then dropped.
                            setFacingAnimation(2, this.facing, 0);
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
                            setFacingAnimation(100, this.facing, 0);
                        }
                        break stateBlock;
                    case 52:
                        if (!firePressed) {
                            moveTo(393216, 53);
                            setFacingAnimation(103, this.facing, 2);
                        }
                        break stateBlock;
                    case 53:
                        if (isAnimReady()) {
                            moveTo(393216, 0);
                        }
                        break stateBlock;
                    case 54:
                        updateDeath();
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
                            if (pathIndex >= 0) {
                                // A non-negative pathIndex means computePath found a path. It is
                                // stepped back by one before the first advance.
                                pathIndex--;
                                advanceAlongPath();
                                moveTo(524288, 14);
                            }
                            break;
                        }
                        if (!isIdleAnim()) {
                            setFacingAnimation(2, this.facing, 0);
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
                        setFlipped(player2.isFlipped());
                        if (approachPoint(player2.posX, player2.posY, Layout.followDistance, timeScaled(Layout.followDistance))) {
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
                        posY = player2.posY + timeScaled(Layout.followStep);
                        setFlipped(player2.isFlipped());
                        break;
                    case 49:
                        if (player2.state != 48) {
                            setFacingAnimation(2, this.facing, 0);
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
                            followWithOffset(kind2Player, 0, 0, 1);
                            if (zeroHeld) {
                                releaseFollower();
                                kind2Player.stop();
                                if (!isTwoPlayer()) {
                                    kind2Player.moveTo(393216, 0);
                                    player2 = kind2Player;
                                    cameraTarget = kind2Player;
                                } else {
                                    kind1Player.moveTo(393216, 0);
                                    player2 = kind1Player;
                                    cameraTarget = kind1Player;
                                }
                                (activeCommander = createSprite(15, 6, player2.tileX, player2.bounds[1], 0, 0)).setTimer(5000);
                            }
                        }
                        if (Layout.followMode < 0) {
                            releaseFollower();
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
                            setFacingAnimation(54, this.facing, 2);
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
                                setSpeedX(isFlipped() ? -pushSpeed : pushSpeed);
                            }
                        } else {
                            enterBaseState();
                        }
                        idleTicks = 0;
                        break;
                    case 101:
                        idleBlock: {
                            // The early exit waits until this unit's own animation is past frame 1
                            // and player2's current frame carries a marker (markerAt >= 0).
                            if (animation.frame > 1 && player2.animation.sheet.boxIndex(player2.animation.animId, player2.animation.frame) >= 0) {
                                stop();
                                // Besides isInsideTile9(), state 21 is also entered when leftSideTile
                                // is 2 while facing 2, or when rightSideTile is 2 while facing 3.
                                if (isInsideTile9() || leftSideTile == 2 && this.facing == 2 || rightSideTile == 2 && this.facing == 3) {
                                    lastActionTime = System.currentTimeMillis();
                                    moveTo(393216, 21);
                                    setFacingAnimation(125, this.facing, 2);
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
                            if (!isInsideTile9()) {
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
        if (isOutOfPower()) {
            addBehavior(2);
        }
        // Obstacle steering is skipped in state 107 and while controllingEntity has behavior 2.
        if (state != 107 && (controllingEntity == null || !controllingEntity.hasBehavior(2))) {
            steerAroundObstacles(true);
        }
        if (stateFlags == 65536) {
            if (popupShown) {
                setAnimation(2, 0);
                dismissPopup();
                stop();
                return;
            }
            switch (state) {
                case 0:
                    {
                        if (isOutOfPower()) {
                            lastActionTime = System.currentTimeMillis();
                            stop();
                            moveTo(65536, 54);
                            setAnimation(96, 2);
                            return;
                        }
                        if (groundTile != 5 && groundTile != 6) {
                            handleIdle();
                        }
                        if (!acceptsInput()) {
                            return;
                        }
                        if (tryStartClimb()) {
                            return;
                        }
                        if (tryJump()) {
                            return;
                        }
                        // A jump is refused while riding a carrier of kind 11. Unless downRightPressed,
                        // downLeftHeld or downLeftPressed is set, a jump starts facing right only when
                        // downRightHeld is set. downLeftHeld or downLeftPressed forces a left-facing jump.
                        if (isDownInput() && (carrier == null || carrier.kind != 11)) {
                            if (!downLeftHeld && !downLeftPressed) {
                                if (downRightHeld || downRightPressed) {
                                    setFlipped(false);
                                }
                            } else {
                                setFlipped(true);
                            }
                            tryAction(65536, 23, 0);
                            return;
                        }
                        tryStartFall();
                        if (isForwardPressed()) {
                            tryAction(65536, 1, 0);
                        } else if (isBackPressed()) {
                            setFlipped(!isFlipped());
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
                        if (tryStartClimb()) {
                            return;
                        }
                        if (tryJump()) {
                            return;
                        }
                        // A unit already in state 13 keeps its momentum and skips steering until
                        // velocityX reaches 0.
                        if (state != 13 || velocityX == 0) {
                            int speed = Layout.walkSpeed;
                            if (hasBehavior(128)) {
                                speed = Layout.runSpeed;
                            }
                            // On ground tile 5 while facing left, or 6 while facing right, the cap
                            // drops to slopeSpeed and any faster velocity is clamped to it.
                            if (groundTile == 5 && isFlipped() || groundTile == 6 && !isFlipped()) {
                                speed = Layout.slopeSpeed;
                                if (Math.abs(velocityX) > speed) {
                                    setSpeedX(isFlipped() ? -speed : speed);
                                }
                            }
                            if (isForwardPressed()) {
                                int accel = Layout.walkAccel;
                                if (hasBehavior(128)) {
                                    accel = Layout.runAccel;
                                }
                                // Behavior 128 accelerates by Layout.runAccel instead of
                                // walkAccel and uses animation 84 instead of 8.
                                velocityX = decelerateClamped(velocityX, accel, speed, isFlipped());
                                if (hasBehavior(128)) {
                                    setAnimation(84, 0);
                                } else {
                                    setAnimation(8, 0);
                                }
                            } else if (isBackPressed()) {
                                velocityX = -velocityX;
                                setFlipped(!isFlipped());
                            } else if (Math.abs(velocityX) >= speed) {
                                tryAction(65536, 13, 0);
                            } else {
                                tryAction(65536, 0, 0);
                            }
                        }
                        tryStartFall();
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
                                // This branch clears queuedAction and runs chainedAction, so the
                                // queued value itself is not used in this mode.
                                runAction(chainedAction, 0);
                            } else {
                                tryAction(65536, 0, 0);
                            }
                            clearBehavior(32768);
                        }
                        tryStartFall();
                        break;
                    }
                case 9:
                    // When the cell under the unit costs 0 or less, the last horizontal step is
                    // undone. This unit and its child both stop, so state 9 needs a non-null
                    // child.
                    if (getTileCost(tileX / 18, (tileY + 1) / 18) <= 0) {
                        posX -= timeScaled(velocityX);
                        setSpeedX(0);
                        child.setSpeedX(0);
                    }
                    break;
                case 24:
                    {
                        if (isOutOfPower()) {
                            tryAction(65536, 0, 0);
                            return;
                        }
                        if (!downLeftHeld && !downLeftPressed) {
                            if (downRightHeld || downRightPressed) {
                                setFlipped(false);
                            }
                        } else {
                            setFlipped(true);
                        }
                        if (!isDownInput()) {
                            tryAction(65536, 25, 0);
                        }
                        tryStartFall();
                        break;
                    }
                case 42:
                    if (!firePressed) {
                        tryAction(65536, 43, 0);
                    }
                    break;
                case 43:
                    if (tryJump()) {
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
                    if (isBackPressed()) {
                        tryAction(65536, 44, 0);
                    } else {
                        velocityX = decelerateClamped(velocityX, Layout.runAccel, Layout.runSpeed, isFlipped());
                    }
                    if (tryStartFall()) {
                        addBehavior(524288);
                    }
                    break;
                case 54:
                case 55:
                    updateDeath();
                    // State 55 settles into 54, with animation 96, once belowGroundTile reaches 2.
                    if (state == 55 && belowGroundTile == 2) {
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
            if (fireReleased && state != 18 && state != 2 && state != 3 && state != 4 && state != 43 && state != 41 && state != 46 && state != 44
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
                if (groundTile == 9) {
                    clearBehavior(16777216);
                } else if (!hasBehavior(128)) {
                    velocityY = Layout.floatSpeed;
                }
            }
        } else if (stateFlags == 131072) {
            if (tryStartClimb()) {
                return;
            }
            // Landing on ground tile 5 or 6 while airborne cancels into walking state 1 with no
            // horizontal speed.
            if (groundTile == 5 || groundTile == 6) {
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
                        // The low 16 bits of previousAction hold the action id, so 109 is compared
                        // without the high bits. Kind 2 falls with heavyGravity. Action 109 and
                        // behavior 8 use fastGravity.
                        if ((previousAction & 0xffff) == 109 || hasBehavior(8)) {
                            accel = Layout.fastGravity;
                        }
                        // States 110 and 45, or a unit that takes no input, get gravity only, with no
                        // input.
                        if (acceptsInput() && state != 110 && state != 45) {
                            if (upPressed || upLeftPressed || upRightPressed || zeroPressed) {
                                accel = Layout.fastGravity;
                            }
                            velocityY += accel;
                            int speed = isFlipped() ? Layout.airDrift : -Layout.airDrift;
                            if (acceptsInput() && !hasBehavior(4096)) {
                                // Inputs upLeftPressed and upRightPressed force the facing. upLeftPressed turns a
                                // right-facing unit around, and upRightPressed turns a left-facing one. A
                                // pushed direction first gets a speed floor of minAirSpeed.
                                if (!isForwardPressed() && (!upLeftPressed || !isFlipped()) && (!upRightPressed || isFlipped())) {
                                    if (isBackPressed() || upLeftPressed && !isFlipped() || upRightPressed && isFlipped()) {
                                        setFlipped(!isFlipped());
                                        setSpeedX(0);
                                    }
                                } else {
                                    if (Math.abs(velocityX) < Layout.minAirSpeed) {
                                        velocityX = isFlipped() ? -Layout.minAirSpeed : Layout.minAirSpeed;
                                    }
                                    speed = isFlipped() ? Layout.airBoost : -Layout.airBoost;
                                }
                            }
                            // Air drift applies only in states 102 and 103. If the result points
                            // against the facing, it is zeroed, so drift cannot reverse direction
                            // in the air.
                            if (state == 102 || state == 103) {
                                setSpeedX(velocityX + speed);
                                if (isFlipped() && velocityX > 0 || !isFlipped() && velocityX < 0) {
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
                        if (tryLand()) {
                            if (hasBehavior(512)) {
                                clearBehavior(512);
                                switchPlayer(kind2Player);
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
                                if (isForwardPressed()) {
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
                        if (tryJump()) {
                            return;
                        }
                        // With no input held, landing counts as a hit when fireReleased is set. Any
                        // held input turns it into walking state 1.
                        if (!leftHeld && !rightHeld && !isForwardPressed()) {
                            if (fireReleased) {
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
                    if (isOutOfPower()) {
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
                    if (tryJump()) {
                        posY += bounds[3] - bounds[1] << 8;
                        return;
                    }
                    if (isDownInput()) {
                        posY += bounds[3] - bounds[1] << 8;
                        tryAction(131072, 102, 0);
                        return;
                    }
                    if (isForwardPressed()) {
                        tryAction(196608, 1, 0);
                        break;
                    }
                    if (isBackPressed()) {
                        setFlipped(!isFlipped());
                    }
                    break;
                case 1:
                    {
                        if (tryJump()) {
                            posY += bounds[3] - bounds[1] << 8;
                            return;
                        }
                        if (isForwardPressed()) {
                            velocityX = isFlipped() ? -Layout.crawlSpeed : Layout.crawlSpeed;
                            break;
                        }
                        tryAction(196608, 0, 0);
                        break;
                    }
                case 26:
                    if (tryJump()) {
                        posY += bounds[3] - bounds[1] << 8;
                        return;
                    }
                    if (tryLand() && (controllingEntity == null || !controllingEntity.hasBehavior(2))) {
                        posY += bounds[3] - bounds[1] << 8;
                        tryAction(65536, 0, 0);
                        return;
                    }
                    break;
                case 27:
                case 33:
                    if (tryJump()) {
                        return;
                    }
                    if (!leftHeld && !leftPressed) {
                        if (rightHeld || rightPressed) {
                            setFlipped(true);
                        }
                    } else {
                        setFlipped(false);
                    }
                    // State 33 reacts to vertical input and moves to 34 or 35. Only state 27
                    // falls, by hangGravity each tick, up to maxFallSpeed.
                    if (state == 33) {
                        if (!upHeld && !upPressed) {
                            if (downHeld || downPressed) {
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
                    if (tryJump()) {
                        return;
                    }
                    break;
                case 34:
                case 35:
                    // States 34 and 35 go back to 33 once no vertical input is held.
                    if (!upHeld && !upPressed && !downHeld && !downPressed) {
                        tryAction(196608, 33, 0);
                    }
                    break;
                default:
                    break;
            }
        } else if (stateFlags == 262144) {
            switch (state) {
                case 20:
                    // Except when headTile is 4 or 2, the climb can be cut short by tryJump()
                    // while upLeftHeld or upRightHeld is set.
                    if (headTile != 4 && headTile != 2 && (upLeftHeld || upRightHeld) && tryJump()) {
                        return;
                    }
                    if (!upHeld && !upPressed) {
                        if (!downHeld && !downPressed) {
                            setAnimation(46, 0);
                            stop();
                            break;
                        }
                        setAnimation(47, 0);
                        // Climbing with downHeld or downPressed drops into falling state 103 when groundTile
                        // is at least 1, unless belowGroundTile is 8.
                        if (groundTile >= 1 && belowGroundTile != 8) {
                            tryAction(131072, 103, 0);
                            break;
                        }
                        setSpeedY(Layout.climbSpeed);
                        break;
                    }
                    setAnimation(47, 0);
                    // headTile 8 keeps climbing with negative y. headTile 4 or 2 ends the climb in
                    // state 36 and sets the sign bit (1 << 31) as a behavior.
                    if (headTile != 8) {
                        if (headTile != 4 && headTile != 2) {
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
                    if (Math.abs(posX - getNextX()) > timeScaled(Layout.followStep) && !isAtLedge() && !isBlockedAhead() && !facesAwayFromSpan()) {
                        moveTo(327680, 201);
                        if (animation.animId == 62) {
                            setAnimation(64, 0);
                        } else {
                            setAnimation(5, 0);
                        }
                    } else {
                        setFlipped(!player2.isFlipped());
                    }
                    if (player2.hasBehavior(8388608)) {
                        velocityY = Layout.liftSpeed;
                    }
                    if (hasBehavior(16777216)) {
                        // Any groundTile of 0 or more ends floating for the follower.
                        if (groundTile >= 0) {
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
                        if (zeroHeld && animation.animId != 131) {
                            player2.releaseFollower();
                            player2.tryAction(131072, 100, 0);
                            player2.addBehavior(8);
                            setFlipped(player2.isFlipped());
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
                        setFlipped(getNextX() < posX);
                        boolean ready;
                        if (!isAtLedge() && !isBlockedAhead() && !facesAwayFromSpan()) {
                            ready = approachPoint(getNextX(), posY, Layout.followStep, timeScaled(Layout.followStep));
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
                    setFlipped(player2.posX < posX);
                    if (approachPoint(player2.posX, player2.posY, Layout.followDistance, timeScaled(Layout.followDistance))) {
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
                    setFlipped(player2.isFlipped());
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
                        if (player2.isFlipped()) {
                            targetX = player2.carrier.bounds[2] + halfWidth << 8;
                        } else {
                            targetX = player2.carrier.bounds[0] - halfWidth << 8;
                        }
                        // onGround leaves the follower's y untouched.
                        if (!onGround) {
                            posY = player2.carrier.posY;
                        }
                        // The follower snaps once within twice the scaled followStep.
                        if (Math.abs(targetX - posX) < timeScaled(Layout.followStep) << 1) {
                            posX = targetX;
                            stop();
                            setFlipped(player2.isFlipped());
                            // Carrier state 1000 is the released state set in state 48.
                            if (player2.carrier.state == 1000) {
                                setAnimation(2, 2);
                                break;
                            }
                            posX = targetX;
                            setFlipped(player2.isFlipped());
                            if (isGroundType(groundTile) && isFlipped() || isWallType(groundTile) && !isFlipped() || groundTile < 1) {
                                setAnimation(5, 0);
                                break;
                            }
                            setAnimation(48, 0);
                            break;
                        }
                        approachPoint(targetX, player2.carrier.posY, Layout.followStep, timeScaled(Layout.followStep));
                        setAnimation(5, 0);
                        break;
                    }
                    stop();
                    setAnimation(2, 0);
                    break;
                case 208:
                    // The follower uses animation 62 while player2 is in mode 196608, and 2
                    // otherwise.
                    if (isPlayerAtRest()) {
                        if (player2.stateFlags == 196608) {
                            setAnimation(62, 0);
                            break;
                        }
                        setAnimation(2, 0);
                    }
                    break;
                case 209:
                    if (approachPoint(historyX(0), historyY(0), Layout.followStep, timeScaled(Layout.followStep))) {
                        setPosition(historyX(0), historyY(0));
                        if (animation.animId != 64 && animation.animId != 62) {
                            setAnimation(2, 0);
                        } else {
                            setAnimation(62, 0);
                        }
                        // A negative offset settles when above -95, and a positive one when above
                        // 5. Example: -90 gives 10, which settles. Offsets 0 to 5 never do.
                        if (historyIndex < 0) {
                            if (historyIndex + 100 > 5) {
                                moveTo(327680, 208);
                            }
                        } else if (historyIndex > 5) {
                            moveTo(327680, 208);
                        }
                    }
                    if (isPlayerAtRest()) {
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
        // Units of player2's kind take action 1 on cost-3 ground. That happens when headTile is 3,
        // or when a wall flag is set and the column just outside that box edge has cost 3 at the
        // box's top or bottom row. Behaviors 128 and 256 skip this. Ground tile 9 instead ends in state
        // 55, entered only once because of the state guard.
        if (kind == player2.kind) {
            if (groundTile == 9 && state != 55 && state != 54) {
                lastActionTime = System.currentTimeMillis();
                moveTo(65536, 55);
            } else if (headTile != 3
                    && (!wallLeft || getTileCost(bounds[0] / 18 - 1, bounds[1] / 18) != 3 && getTileCost(bounds[0] / 18 - 1, bounds[3] / 18) != 3)
                    && (!wallRight || getTileCost(bounds[2] / 18 + 1, bounds[1] / 18) != 3 && getTileCost(bounds[2] / 18 + 1, bounds[3] / 18) != 3)
                    || hasBehavior(128) || hasBehavior(256)) {
                if (groundTile == 3) {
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
     * With no carrier, or a carrier of kind 48, the result is true only on ground tile 1 or 2 when the
     * ground tile on the side given by flag 1 is not 1 or 2. With a carrier, the result is true within
     * the zoom-scaled distanceLimit of the carrier edge for that side. Bounds are shifted left by
     * 8 to match posX, so an edge of 10 becomes 2560.
     */
    private boolean isAtLedge() {
        if (Unit.player2.carrier == null || Unit.player2.carrier.kind == 48) {
            if (this.groundTile != 2 && this.groundTile != 1 || this.hasFlag(1) && (this.groundLeftTile == 2 || this.groundLeftTile == 1) || !this.hasFlag(1) && (this.groundRightTile == 2 || this.groundRightTile == 1)) {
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
        return playerHistory[index][0];
    }

private static int historyY(int index) {
        return playerHistory[index][1];
    }

    /**
     * Flag 1 adds stepSize to player2.posX, and its absence subtracts it.
     */
    private static int getNextX() {
        return player2.posX + (player2.hasFlag(1) ? stepSize : -stepSize);
    }

    /**
     * True only when this unit is outside the span between controllingEntity and its child while
     * it faces away from that span (flag 1 is facing left). A missing child or a nonzero attributes[7] gives
     * false.
     */
    private boolean facesAwayFromSpan() {
        if (controllingEntity == null || controllingEntity.child == null) {
            return false;
        }
        if (controllingEntity.attributes[7] != 0) {
            return false;
        }
        int leftX = Math.min(controllingEntity.posX, controllingEntity.child.posX);
        int rightX = Math.max(controllingEntity.posX, controllingEntity.child.posX);
        if (this.posX < leftX && this.hasFlag(1) || this.posX > rightX && !this.hasFlag(1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when not on the ground and not carried. Otherwise the vertical speed is
     * zeroed and nothing starts.
     */
    private boolean tryStartFall() {
        if (!onGround && this.carrier == null) {
            this.tryAction(131072, 102, 0);
            return true;
        }
        this.setSpeedY(0);
        return false;
    }

    /**
     * Thresholds are tested from largest to smallest. More than 3000 ms since lastActionTime
     * sets GameController.playMode to 2, more than 2000 ms raises the band fade, and anything
     * shorter starts sound 1. For example, 2500 ms raises the band fade. timeUp is set on every
     * path.
     */
    private static void updateDeath() {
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
    private boolean acceptsInput() {
        if (this.hasBehavior(2) || this.hasBehavior(Integer.MIN_VALUE)) {
            return false;
        }
        return true;
    }

    /**
     * Either player2 is in stateFlags 65536 under the listed action and ground tile limits, or it is in
     * stateFlags 196608 in state 0 or 1 at the same height. In both cases stepSize must not be
     * negative and player2 must be at rest on both axes.
     */
    private boolean isPlayerAtRest() {
        boolean playerStanding = Unit.player2.stateFlags == 65536 && Unit.player2.state != 8 && this.animation.animId != 60 && this.animation.animId != 12 && this.animation.animId != 13 && this.animation.animId != 14 && (this.groundTile == 2 || this.groundTile == 1 || this.isBlockingType(this.groundTile) || Unit.player2.carrier != null && this.posX > Unit.player2.carrier.bounds[0] << 8 && this.posX < Unit.player2.carrier.bounds[2] << 8);
        boolean playerHanging = Unit.player2.stateFlags == 196608 && (Unit.player2.state == 0 || Unit.player2.state == 1);
        if (playerStanding || playerHanging && this.posY == Unit.player2.posY) {
            if (stepSize < 0 || Unit.player2.velocityX != 0 || Unit.player2.velocityY != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes at historyIndex and then advances it, wrapping from 99 back to 0. historyIndex always
     * names the oldest slot, which is the next one overwritten. Field order is x, y, actionId,
     * variant and a flag-1 value of 1 or 0.
     */
    private static void recordHistory() {
        playerHistory[historyIndex][0] = player2.posX;
        playerHistory[historyIndex][1] = player2.posY;
        playerHistory[historyIndex][2] = player2.animation.animId;
        playerHistory[historyIndex][3] = player2.animation.frame;
        playerHistory[historyIndex][4] = player2.hasFlag(1) ? 1 : 0;
        historyIndex++;
        if (historyIndex >= 100) {
            historyIndex = 0;
        }
    }

    /**
     * Resolves one incoming hit from attacker. It does nothing unless hitCooldown has run down to 0 or
     * below and health is still positive. It returns true only when one of the three contact
     * kinds registered.
     */
    private boolean tryAttack(Unit attacker) {
        Unit linked;
        if (attacker != null && this.hitCooldown <= 0 && this.health > 0) {
            boolean attacking;
            boolean plainHit = false;
            boolean guardHit = false;
            boolean strongHit = false;
            if (this.kind == 6 && (linked = Unit.findEntity(this.counters[7], false)) != null && linked.state == 1007) {
                return false;
            }
            if (attacker.isLightUnit() || attacker.isHeavyUnit()) {
                switch (attacker.animation.animId) {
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
                        attacking = true;
                        break;
                    }
                    default: {
                        attacking = attacker.hasBehavior(128);
                        break;
                    }
                }
            } else {
                attacking = false;
            }
            if (!attacking) {
                return false;
            }
            if ((attacker.kind == 2 || attacker.kind == 1 || attacker.kind == 36) && attacker.hasBehavior(128) && attacker.bounds[0] != attacker.bounds[2] && Unit.rectsOverlap(this.bounds, attacker.bounds)) {
                plainHit = true;
                this.addFlags(524288);
                this.drawLayer = 150;
                this.resortEntity(this);
            } else if (guardTarget != null && Unit.rectsOverlap(this.bounds, guardTarget.bounds) && (guardTarget.facing != 2 && guardTarget.facing != 3 || guardTarget.lastBounds[3] >= this.lastBounds[1] && guardTarget.lastBounds[1] <= this.lastBounds[3]) && (guardTarget.facing != 0 && guardTarget.facing != 1 || guardTarget.tileX >= this.lastBounds[0] && guardTarget.tileX <= this.lastBounds[2])) {
                guardHit = true;
                GameController.startSound(19);
                guardTarget.tryAction(0, guardTarget.state == 1001 ? 1002 : 1005, 0);
            } else if (attacker.attackBox[0] != attacker.attackBox[2] && Unit.rectsOverlap(this.bounds, attacker.attackBox) && attacker.attackBox[2] - attacker.attackBox[0] > 1) {
                if (this.kind == 6 && this.state == 1038 && this.isFacingToward(Unit.player2)) {
                    return false;
                }
                if (attacker.kind == 1 && attacker.animation.animId == this.animForFacing(103, attacker.facing)) {
                    strongHit = true;
                } else {
                    // Kind 26 in states 1000 or 1001 changes state and takes no damage from this
                    // contact.
                    if (this.kind == 26 && this.state >= 1000 && this.state <= 1001) {
                        this.tryAction(0, 1002, 0);
                        return false;
                    }
                    plainHit = true;
                }
                // Behavior 32768 is set on the attacker here and cleared again only in the defeat
                // branch at the end.
                if (attacker.kind != 36 && (attacker.state == 2 || attacker.state == 3)) {
                    attacker.addBehavior(32768);
                }
                // Only the listed kinds set attackDelay: 6 against a kind 36 attacker, 4
                // otherwise.
                if (this.kind == 6 || this.kind == 34 || this.kind == 43 || this.kind == 46 || this.kind == 55 || this.kind == 61 || this.kind == 26 || this.kind == 64) {
                    if (attacker.kind == 36) {
                        attackDelay = 6;
                    } else {
                        attackDelay = 4;
                    }
                }
                if (this.kind == 8 || this.kind == 50) {
                    GameController.startSound(19);
                }
            }
            // Three contact kinds drain health by different amounts: the facing-adjusted action
            // 103 drains three times hitDamage[difficulty], a guard block drains twice, and any
            // other contact drains once. With hitDamage of 10 and health of 25, a triple hit
            // leaves -5 and takes the defeat branch, while a double hit leaves 5.
            if (plainHit || guardHit || strongHit) {
                this.stop();
                if (attacker.hasBehavior(128) || this.kind == 6 && this.attributes[11] == 2 || this.kind == 43 || this.kind == 41 || this.kind == 50) {
                    this.health = 0;
                } else if (strongHit) {
                    this.health -= hitDamage[GameController.difficulty] * 3;
                } else if (guardHit) {
                    this.health -= hitDamage[GameController.difficulty] << 1;
                } else {
                    this.health -= hitDamage[GameController.difficulty];
                }
                boolean hardHit = strongHit || guardHit;
                if (this.health > 0) {
                    // Blocks further hits until hitCooldown is brought back to 0 or below.
                    this.hitCooldown = 6;
                    if (this.kind == 6) {
                        // A one-shot flag, set when a kind 8 unit linked to a kind 6 unit is
                        // defeated. The next surviving kind 6 hit consumes it and returns false,
                        // but the health drain above is kept.
                        if (linkedUnitDefeated) {
                            linkedUnitDefeated = false;
                            return false;
                        }
                        if (this.isTwoPlayer()) {
                            if (attacker.animation.animId != attacker.animForFacing(35, attacker.facing) && !hardHit) {
                                this.moveTo(393216, 1005);
                                this.setFacingAnimation(9, this.facing, 2);
                            } else if (this.attributes[11] != -1) {
                                this.moveTo(393216, 1033);
                                this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                                this.setFacingAnimation(23, this.facing, 2);
                                this.applyDirectionForce(kickForce, this.facing);
                            } else {
                                this.health += hitDamage[GameController.difficulty] << 1;
                            }
                        } else if (attacker.animation.animId == 32) {
                            this.tryAction(0, 1006, 0);
                        } else {
                            this.tryAction(0, 1005, 0);
                        }
                    } else if (this.kind == 61) {
                        if (attacker.animation.animId != attacker.animForFacing(35, attacker.facing) && !hardHit) {
                            this.moveTo(393216, 1005);
                            this.setFacingAnimation(9, this.facing, 2);
                        } else {
                            this.moveTo(393216, 1033);
                            this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                            this.setFacingAnimation(40, this.facing, 2);
                            this.applyDirectionForce(kickForce, this.facing);
                        }
                    } else if (this.kind == 34) {
                        this.tryAction(0, 1020, 0);
                    } else if (this.kind == 55) {
                        this.moveTo(393216, 1004);
                    } else if (this.kind == 26) {
                        if (hardHit) {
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
                                this.drawLayer = 102;
                                this.idleTicks = 0;
                                this.moveTo(393216, 1007);
                                this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                                this.setFacingAnimation(23, this.facing, 2);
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
                        this.drawLayer = 102;
                        this.idleTicks = 0;
                        this.moveTo(393216, 1007);
                        this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                        this.setFacingAnimation(40, this.facing, 2);
                        this.applyDirectionForce(kickForce, this.facing);
                    } else if (this.kind == 8) {
                        if (this.isTwoPlayer() && attacker.facing != 0 && attacker.facing != 1 || !this.isTwoPlayer()) {
                            this.setFlipped(Unit.player2.hasFlag(1));
                        }
                        if (this.state == 1009) {
                            this.tryAction(0, 1010, 0);
                        } else {
                            this.tryAction(0, 1007, 0);
                        }
                        Unit linkedUnit;
                        if (this.attributes[7] != -1 && (linkedUnit = Unit.findEntity(this.attributes[7], false)) != null && linkedUnit.kind == 6) {
                            linkedUnitDefeated = true;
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
                            this.drawLayer = 102;
                            this.idleTicks = 0;
                            this.moveTo(393216, 1007);
                            this.facing = this.directionTo(Unit.player2.posX - this.posX, Unit.player2.posY - this.posY);
                            this.setFacingAnimation(3, this.facing, 2);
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
                    attacker.clearBehavior(32768);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies this unit's contact damage to target. Targets with behavior 128 or 256 are skipped.
     * Since performAction adds 256, one unit is hit once until that behavior is cleared. Nothing
     * happens while GameController.freeCamera is set or the target is in state 54.
     */
    private boolean tryDamage(Unit target) {
        if (target != null && !GameController.freeCamera && target.state != 54) {
            if (this.kind == 0 || this.kind == 31) {
                if (Unit.rectsOverlap(target.bounds, this.bounds) && !target.hasBehavior(128) && !target.hasBehavior(256)) {
                    target.performAction(5, this);
                    return true;
                }
                return false;
            }
            if (this.kind == 23 || this.kind == 37 || this.kind == 39) {
                if (Unit.rectsOverlap(target.bounds, this.bounds) && !target.hasBehavior(128) && !target.hasBehavior(256)) {
                    target.performAction(1, this);
                    return true;
                }
                return false;
            }
            if (this.kind == 53) {
                // Kind 53 tests the target's lastBounds instead of its current bounds.
                if (Unit.rectsOverlap(target.lastBounds, this.bounds) && !target.hasBehavior(128) && !target.hasBehavior(256)) {
                    target.performAction(1, this);
                    return true;
                }
                return false;
            }
            if (this.attackBox[0] != this.attackBox[2] && Unit.rectsOverlap(target.bounds, this.attackBox)) {
                // This runs before the immunity check below, so it happens even when the target is
                // not damaged.
                if (this.kind == 6 && (this.state == 1022 || this.state == 1026)) {
                    this.runAction(-1, 0);
                }
                if (target.hasBehavior(128) || target.hasBehavior(256)) {
                    return false;
                }
                if ((this.kind == 42 || this.kind == 51) && !Unit.rectsOverlap(target.lastBounds, this.attackBox) && this.isTwoPlayer()) {
                    return false;
                }
                target.performAction(1, this);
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
    private void performAction(int action, Unit source) {
        switch (action) {
            case 1: {
                if (!this.canAct()) break;
                Unit.createSprite(23, 39, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] - 18, 0, 0);
                // Each hit lowers power by difficulty + 1, clamped at 0. At difficulty 2 and
                // power 2, the result -1 becomes 0.
                power -= GameController.difficulty + 1;
                if (power < 0) {
                    power = 0;
                }
                int hurtState = 5;
                if (this.hasBehavior(65536)) {
                    hurtState = 29;
                }
                if (this.hasFlag(4)) {
                    this.moveTo(393216, hurtState);
                    this.facing = this.directionTo(source.posX - Unit.player2.posX, source.posY - Unit.player2.posY);
                } else if (this.stateFlags == 196608) {
                    this.tryAction(196608, hurtState, 0);
                } else {
                    if (this.stateFlags == 131072) {
                        this.tryAction(131072, hurtState, 0);
                    } else {
                        this.tryAction(65536, hurtState, 0);
                    }
                    // Faces away from the hitter by tile column. When the columns are equal the
                    // facing is left as it is.
                    if (source.tileX > this.tileX) {
                        this.setFlipped(false);
                    } else if (source.tileX < this.tileX) {
                        this.setFlipped(true);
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
                this.effectTimer = source.kind == 6 ? 20 : 32;
                if (this.kind == 2) {
                    GameController.startSound(12);
                }
                return;
            }
            case 0: {
                kind2Player.addBehavior(2);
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
                this.effectTimer = source.attributes[7] << 4;
                GameController.attackMeterMax = this.effectTimer;
                if (this.effectTimer == 0) {
                    this.effectTimer = 128;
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
                power -= GameController.difficulty + 1;
                Unit.createSprite(23, 39, this.bounds[0] + this.bounds[2] >> 1, this.bounds[1] - 18, 0, 0);
                if (power < 0) {
                    power = 0;
                }
                this.tryAction(131072, 110, 0);
                if (source.kind == 0) {
                    // The vertical speed depends on the source: strongHitSpeedY for kind 0, hitSpeedY
                    // for every other kind.
                    this.setSpeedY(strongHitSpeedY);
                } else {
                    this.setSpeedY(hitSpeedY);
                }
                this.addBehavior(256);
                this.effectTimer = 32;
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
    private void approachLinkedTarget(boolean toLinked) {
        short linkId = -1;
        int walkAnim = -1;
        if (this.kind == 41) {
            linkId = this.attributes[13];
            walkAnim = this.animation.animId;
        }
        Unit linked = Unit.findEntity(linkId, false);
        if (linked == null) {
            return;
        }
        int speed = linked.attributes[8] << 8;
        if (speed <= 0) {
            speed = defaultApproachSpeed;
        }
        if (toLinked) {
            if (this.moveTowardTarget(linked.posX, linked.posY, speed, GameController.ml(speed, GameController.timeScale), walkAnim, linked)) {
                return;
            }
        } else {
            this.moveTowardTarget(this.counters[4], this.counters[5], speed, GameController.ml(speed, GameController.timeScale), walkAnim, linked);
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
        int walkAnim = 3;
        int arriveAnim = 0;
        if (this.kind == 6) {
            target = this.attributes[12];
        } else if (this.kind == 27) {
            target = this.attributes[10];
            // For kind 27 the animation follows the state, so state 1017 gives 11 + 1 = 12.
            arriveAnim = walkAnim = 11 + (this.state - 1016);
        } else if (this.kind == 51) {
            target = this.attributes[7];
            arriveAnim = walkAnim = this.animation.animId;
        } else if (this.kind == 41) {
            target = this.attributes[13];
            arriveAnim = walkAnim = this.animation.animId;
        } else if (this.kind == 29) {
            target = this.attributes[7];
            arriveAnim = walkAnim = this.animation.animId;
        } else if (this.kind == 61) {
            target = this.attributes[15];
            arriveAnim = walkAnim = this.animation.animId;
        }
        // A link of zero or below means no route, so nothing moves.
        if (target <= 0) {
            return;
        }
        Unit waypoint = Unit.findEntity(target, false);
        if (waypoint == null) {
            return;
        }
        // The waypoint's attributes[8] becomes the arrival radius in the same 8-bit fixed point as
        // posX. A value of 0 or below falls back to defaultApproachSpeed.
        int speed = waypoint.attributes[8] << 8;
        if (speed <= 0) {
            speed = defaultApproachSpeed;
        }
        if (this.counters[3] == 0) {
            if (this.moveTowardTarget(waypoint.posX, waypoint.posY, speed, GameController.ml(speed, GameController.timeScale), walkAnim, waypoint)) {
                this.setAnimation(arriveAnim, 0);
                this.timer = waypoint.attributes[7];
                this.counters[3] = 1;
            }
        } else if (this.counters[3] == 1) {
            this.timer -= GameController.frameDelta;
            if (this.timer <= 0L) {
                short nextLink;
                // The stored link is replaced even when the next waypoint is not found, but the
                // phase returns to 0 only if it exists. With a missing next waypoint the unit
                // stays in phase 1.
                if (Unit.findEntity(nextLink = waypoint.attributes[6], false) != null) {
                    this.counters[3] = 0;
                }
                if (this.kind == 6) {
                    this.attributes[12] = nextLink;
                } else if (this.kind == 27) {
                    this.attributes[10] = nextLink;
                } else if (this.kind == 51) {
                    this.attributes[7] = nextLink;
                } else if (this.kind == 56) {
                    this.attributes[10] = nextLink;
                } else if (this.kind == 41) {
                    this.attributes[13] = nextLink;
                } else if (this.kind == 29) {
                    this.attributes[7] = nextLink;
                } else if (this.kind == 61) {
                    this.attributes[15] = nextLink;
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
                    int grabLeft = player2.lastBounds[0];
                    // The hitbox reaches 2 pixels higher, and the grab happens only in the last
                    // five frames of the animation.
                    int grabTop = player2.lastBounds[1] - 2;
                    int grabRight = player2.lastBounds[2];
                    int grabBottom = player2.lastBounds[3];
                    boolean atEnd = player2.animation.frame >= player2.animation.frameCount() - 5;
                    scratchBounds[0] = grabLeft;
                    scratchBounds[1] = grabTop;
                    scratchBounds[2] = grabRight;
                    scratchBounds[3] = grabBottom;
                    if (rectsOverlap(scratchBounds, bounds) && atEnd) {
                        if (state == 1000) {
                            tryAction(0, 1001, 0);
                        }

                        player2.moveTo(393216, 0);
                        player2.carrier = this;
                        // A grab sets the four tile probes to 4; isInsideTile9 needs the facing
                        // axis's pair of them at 9.
                        leftSideTile = 4;
                        rightSideTile = 4;
                        headTile = 4;
                        groundTile = 4;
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
        velocityX = GameController.ml(speed, GameController.sin(GameController.angle90 - angle));
        // the sine of angle gives the y component
        setSpeedY(GameController.ml(speed, GameController.sin(angle)));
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
        if (!isOutOfPower() && !jump && touchesEdge(box, player2.bounds) && player2.stateFlags == 131072 && getTileCost(player2.tileX / 18, player2.tileY / 18 + 1) < 1 && (player2.state == 102 || player2.state == 103)) {
            int startX = posX;
            int startY = posY;
            int targetX = child.posX;
            int targetY = child.posY;
            int playerX = player2.posX;
            // The y on the line from this unit to its linked end at the player's x, as startY +
            // (playerX - startX) * (targetY - startY) / (targetX - startX). With ends at x 0 and 100, y 0 and 50, and
            // the player at x 40, landY is y 20. A level line keeps the end's y.
            int landY = startY == targetY ? targetY : GameController.md(GameController.ml(playerX - startX, targetY - startY), targetX - startX) + startY;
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
                        player2.setFlipped(true);
                        player2.velocityX = -Layout.climbSpeed;
                    } else {
                        player2.setFlipped(false);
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
        if (isOutOfPower() || !touchesEdge(box, player2.bounds) || getTileCost(player2.tileX / 18, (player2.bounds[3] + 1) / 18) > 1) {
            if (controllingEntity == this) {
                player2.tryAction(131072, 103, 0);
                controllingEntity = null;
                if (attributes[7] == 2) {
                    disable();
                }
            }

        } else {
            // Attaches a player in mode 131072 that is still, or moving with isFacingToward true,
            // whose top is below the box top.
            if (player2.stateFlags == 131072 && (player2.isFacingToward(this) && player2.velocityX != 0 || player2.velocityX == 0) && player2.bounds[1] > box[1]) {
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
            } else if (player2.bounds[1] < box[1] && isDownInput() && player2.stateFlags == 65536) {
                player2.tryAction(196608, 0x25, 0);
                if (player2.tileX > tileX) {
                    player2.tileX = tileX + 1;
                } else {
                    player2.tileX = tileX - 1;
                }

                controllingEntity = this;
                player2.posX = player2.tileX << 8;
                player2.setFlipped(player2.tileX > tileX);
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

        // In two-player play transitionHeld keeps the hold going after the player stops overlapping, until
        // the transition clears it.
        if (rectsOverlap(bounds, player2.bounds) || transitionHeld) {
            if (!isTwoPlayer()) {
                player2.velocityX = 0;
            } else {
                transitionHeld = true;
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
                    player2.setFacingAnimation(2, player2.facing, 0);
                } else {
                    player2.tryAction(65536, 0, 0);
                }

                // The move to the target waits until fadeState is 1.
                if (GameController.bandFadeMode == 1) {
                    player2.setPosition(target.posX, target.posY);
                    if (isTwoPlayer()) {
                        if (!isTwoPlayer()) {
                            (player2 = kind2Player).moveTo(393216, 0);
                            kind2Player.clearBehavior(131072);
                            kind2Player.clearBehavior(1073741824);
                        } else {
                            (player2 = kind1Player).moveTo(393216, 0);
                            kind1Player.clearBehavior(131072);
                            kind1Player.clearBehavior(1073741824);
                        }
                    }

                    player2.setFlipped(target.hasFlag(1));
                    player2.addBehavior(16384);
                    player2.updateBox();
                    transitionHeld = false;
                    GameController.lowerBandFade(10);
                }

            }
        } else {
            clearFlags(128);
        }
    }

private boolean isFacingAway(Unit other) {
        // Flag 1 set means facing toward smaller x.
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
                    child.drawLayer = 150;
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
                    tryDamage(focusSprite);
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
            tryDamage(player2);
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

        // popupShown is static, so after one zone fires no zone fires again until it is cleared.
        // firedZone records which one fired.
        if (rectsOverlap(bounds, player2.bounds) && player2.tileX > bounds[0] && player2.tileX < bounds[2] && !popupShown) {
            Unit target = findEntity(attributes[8], true);
            short soundId = attributes[7];
            GameController.showPopup(target.tileX, target.tileY - 13, soundId);
            firedZone = this;
            popupShown = true;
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

        tryDamage(player2);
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

private void checkGuardTarget() {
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

                tryDamage(player2);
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
            // Behavior 512 tracks whether the player's point is inside triggerBounds, changed only on a
            // transition.
            if (pointInRect(player2.tileX, player2.tileY, triggerBounds) && !hasBehavior(512)) {
                addBehavior(512);
            } else if (!pointInRect(player2.tileX, player2.tileY, triggerBounds) && hasBehavior(512)) {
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

private static boolean isGroundType(int tile) {
        return tile == 6 || tile == 14 || tile == 13;
    }

private static boolean isWallType(int tile) {
        return tile == 5 || tile == 11 || tile == 12;
    }

private static boolean isBlockingType(int tile) {
        return isGroundType(tile) || isWallType(tile);
    }

private boolean isInsideTile9() {
        if (carrier == null && !player2.hasBehavior(65536)) {
            // Needs both tile probes of the facing axis at 9. Never
            // while riding or while the player has behavior 65536.
            return leftSideTile == 9 && rightSideTile == 9 && (facing == 2 || facing == 3) || headTile == 9 && groundTile == 9 && (facing == 0 || facing == 1);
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
                leftSideTile = findBlockedTile(true, leftColumn, topRow, bottomRow);
            else if(velocityX > 0)
                rightSideTile = findBlockedTile(true, rightColumn, topRow, bottomRow);
            else if(velocityY < 0)
                headTile = findBlockedTile(false, topRow, leftColumn, rightColumn);
            else if(velocityY > 0)
                groundTile = findBlockedTile(false, bottomRow, leftColumn, rightColumn);
            else
                return;
        }
        else
        {
            // Shift binds looser than +, so this is the midpoint (top + bottom) / 2.
            leftSideTile = getTileCost(left / 18, (top + bottom >> 1) / 18);
            rightSideTile = getTileCost(right / 18, (top + bottom >> 1) / 18);
            headTile = getTileCost((left + right >> 1) / 18, top / 18);
            
            topLeftTile = getTileCost((left + 6) / 18, top / 18);
            topRightTile = getTileCost((right - 6) / 18, top / 18);
            
            groundTile = getTileCost((left + right >> 1) / 18, bottom / 18);
            bottomLeftTile = getTileCost((left + 6) / 18, bottom / 18);
            bottomRightTile = getTileCost((right - 6) / 18, bottom / 18);
            
            upperTile = getTileCost((left + right >> 1) / 18, bottom / 18 - 1);
            // Reset each call so values from an earlier heavy-unit pass do not leak into the
            // checks below.
            headRightTile = headLeftTile = groundRightTile = groundLeftTile = -1;
            if(isHeavyUnit())
                if(velocityY > 0)
                {
                    groundLeftTile = getTileCost(left / 18, bottom / 18);
                    groundRightTile = getTileCost(right / 18, bottom / 18);
                } else
                if(velocityY < 0)
                {
                    headLeftTile = getTileCost(left / 18, top / 18);
                    headRightTile = getTileCost(right / 18, top / 18);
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
                    if(leftSideTile == 2)
                    {
                        // Shift binds looser than -, so the whole pixel distance is converted. For
                        // left 40 the shift is 13, putting the left edge on 53, the last pixel of
                        // its column.
                        posX += 18 - left % 18 - 1 << 8;
                        velocityX = 0;
                    }
                } else if(rightSideTile == 2)
                {
                    // Moves the right edge back to the first pixel of its column: 40 becomes 36.
                    posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(state != 101)
            {
                // Heavy and light units treat tile 9 as solid as well as 2; other units only 2.
                if(((leftSideTile == 2) || (leftSideTile == 9)) && (velocityX < 0) || (((rightSideTile == 2) || (rightSideTile == 9)) && velocityX > 0))
                {
                    if(velocityX < 0)
                        posX += 18 - left % 18 - 1 << 8;
                    else
                        posX -= right % 18 << 8;
                    velocityX = 0;
                }
            } else
            if(leftSideTile == 2 && animation.animId > -1)
            {
                // In state 101 the push goes 4 pixels past the tile border instead of stopping 1
                // pixel short.
                posX += 18 - left % 18 + 5 << 8;
                velocityX = 0;
            } else
            if(rightSideTile == 2 && animation.animId > -1)
            {
                posX -= right % 18 << 8;
                velocityX = 0;
            }
        
        
        if(velocityY != 0)
            if(!isHeavyUnit() && !isLightUnit())
            {
                if(velocityY < 0)
                {
                    if(headTile == 2)
                    {
                        posY += 18 - top % 18 - 1 << 8;
                        velocityY = 0;
                    }
                } else if(groundTile == 2)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                }
            } else
            if(state != 101)
            {
                //landing on something below
                if((groundTile == 2 || groundTile == 9
                		|| bottomLeftTile == 2 || bottomLeftTile == 9
                		|| bottomRightTile == 2 || bottomRightTile == 9) && velocityY > 0)
                {
                    posY -= bottom % 18 << 8;
                    velocityY = 0;
                } else
                	//hitting something above while moving up
                	if((headTile == 2 || headTile == 9 || headTile == 5
                		|| topLeftTile == 2 || topLeftTile == 9
                		|| topRightTile == 2 || topRightTile == 9) && velocityY < 0)
                {
                	// Under tile 9 the top stops on the last pixel of its row; otherwise on the
                	// first pixel of the next row.
                	if(headTile == 9 || headLeftTile == 9 || headRightTile == 9)
                		posY += (18 - top % 18 - 1) << 8;
                	else
                		posY += 18 - top % 18 << 8;
                    velocityY = 0;
                }
             } else if((headTile == 2 )
                && animation.animId > -1)
            {
                posY += 18 - top % 18 << 8;
                velocityY = 0;
            } else if(groundTile == 2 &&  animation.animId > -1)
            {
                posY -= bottom % 18 << 8;
                velocityY = 0;
            }
        
        // player2.kind is read only when isAnimReady() is true, and player2 must be set then.
        // Excluding state 21 keeps this from firing again each frame.
        if(isInsideTile9() && state != 21 &&  (isAnimReady() &&  kind == player2.kind  ||  hasBehavior(8192) || state == 0))
        { 
        	lastActionTime = System.currentTimeMillis();
        	
            clearBehavior(8192);
            moveTo(393216, 21);
            setFacingAnimation(125, facing, 2);
            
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
        leftSideTile = getTileCost(left / 18, probeY / 18);
        rightSideTile = getTileCost(right / 18, probeY / 18);
        headTile = getTileCost(column, probeY / 18);
        groundTile = getTileCost(column, bottom / 18);
        int innerLeftTile = getTileCost(left / 18 + 1, probeY / 18);
        int innerRightTile = getTileCost(right / 18 - 1, probeY / 18);
        // Kind 36 blocked equally on both sides is pushed one way only, chosen by facing.
        if(kind == 36 && leftSideTile == rightSideTile && leftSideTile != -1)
        {
            if(facing == 2 || facing == 4 || facing == 6)
                rightSideTile = -1;
            else
                leftSideTile = -1;
        }
        if(leftSideTile == 2)
        {
            if(innerLeftTile == 2)
                posX += 4608;
            else
                posX += 18 - left % 18 << 8;
        } else
        if(rightSideTile == 2)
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
        onGround = false;
        snapVertical = velocityY != 0;
        int column;
        headTile = getTileCost((column = GameController.round8(posX) / 18), top / 18);
        belowHeadTile = getTileCost(column, top / 18 + 1);
        groundTile = getTileCost(column, below / 18);
        
        //one tile above
        upperTile = getTileCost(column, below / 18 - 1);
        belowGroundTile = getTileCost(column, below / 18 + 1);
        groundLeftTile = getTileCost(column - 1, below / 18);
        groundRightTile = getTileCost(column + 1, below / 18);
        // player2 in mode 131072 is not snapped to ground unless falling.
        if(this == player2 && stateFlags == 131072 && velocityY <= 0)
            return 0;
        if(groundTile >= 1 && groundTile != 8 && groundTile != 4 && groundTile != 9)
        {
            offset = below % 18;
            if(headTile >= 1 && belowHeadTile >= 1 && headTile != 8)
                snapVertical = false;
            else if(upperTile >= 1 && headTile != 8) 
            {
            	// Feet sunk into solid ground with no solid pair above: rise one more tile and
            	// treat the tile above as the ground.
            	offset += 18;
                belowGroundTile = groundTile;
                groundTile = upperTile;
                pushSideways = false;
            }
            
            onGround = true;
            // tileX is a pixel coordinate here; tileX % 18 is the offset inside the column.
            int tileOffset = tileX % 18;
            //slope tiles
            if(groundTile >= 11 && groundTile <= 14)
            {
                // half runs 0..8, so each of tiles 11..14 spans 9 pixels of rise. For tileX % 18 =
                // 10, half = 5: tile 11 lifts 5, tile 12 lifts 14, tile 13 lifts 13 and tile 14
                // lifts 4.
                int half = tileX % 18 >> 1;
                
                if(groundTile == 11)
                	offset -= half;
                else if(groundTile == 12)
                	offset -= half + 9;
                else
                if(groundTile == 13)
                {
                    half = 9 - half;
                    offset -= half + 9;
                }
                else
                if(groundTile == 14)
                	offset -= 9 - half;
                pushSideways = false;
                snapVertical = true;
            } else
            if(groundTile == 5 && velocityY >= 0)
            {
                offset -= 18 - (18 - tileOffset);
                snapVertical = true;
                pushSideways = false;
            } else
            if(groundTile == 6 && velocityY >= 0)
            {
                offset -= 18 - tileOffset;
                snapVertical = true;
                pushSideways = false;
            }
        }
        // Nothing solid below: snap down onto a slope in the next column, so the unit follows a
        // descending slope instead of stepping off it.
        if(groundTile == -1 && stateFlags != 131072)
            if(groundLeftTile == 5)
            {
                onGround = true;
                offset = 18 - below % 18 + tileX % 18;
                posY += offset << 8;
            } else
            if(groundRightTile == 6)
            {
                onGround = true;
                offset = 18 - below % 18 + 18 - tileX % 18;
                posY += offset << 8;
            } else
            if(groundRightTile == 13)
            {
                onGround = true;
                offset = 18 - below % 18 + (18 - tileX % 18 >> 1);
                posY += offset << 8;
            } else
            if(groundLeftTile == 12)
            {
                onGround = true;
                offset = 18 - below % 18;
                posY += offset << 8;
            }
        return offset;
    }

private void steerAroundObstacles(boolean aggressive)
    {
        // computeStepOffset clears this on slopes and steps, which skips the horizontal push below
        // while the unit stands on them.
        pushSideways = true;
        int stepOffset = computeStepOffset();
        int top = bounds[1];
        wallLeft = wallRight = false;
        leftSideTile = rightSideTile = 0;
        if(snapVertical)
        {
            if(groundTile >= 1 && stateFlags != 196608)
                posY -= stepOffset << 8;
            else
            if(headTile >= 1 && headTile != 1 && headTile != 3)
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
                if((tile = getTileCost(leftEdge / 18, row)) > leftSideTile)
                {
                    leftSideTile = tile;
                    if(leftSideTile >= 1 && !isBlockingType(leftSideTile) && leftSideTile != 1 && leftSideTile != 8)
                        wallLeft = true;
                }
                if(kind == 2 && tile == 2)
                    wallLeft = true;
                if((tile = getTileCost(rightEdge / 18, row)) > rightSideTile)
                {
                    rightSideTile = tile;
                    if(rightSideTile >= 1 && !isBlockingType(rightSideTile) && rightSideTile != 1 && rightSideTile != 8)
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
        if(pushSideways)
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
    private static void computePath(Unit mover, int targetX, int targetY,Unit targetUnit)
    {
        pathStart[0] = mover.tileX / 18 - cameraX / 18;
        pathStart[1] = mover.tileY / 18 - cameraY / 18;
        pathGoal[0] = targetX / 18 - cameraX / 18;
        pathGoal[1] = targetY / 18 - cameraY / 18;
        if(targetUnit != null)
        {
        	//shift the target one tile according to the facing
            if(targetUnit.facing == 0 || targetUnit.facing == 4 || targetUnit.facing == 5)
            {
                pathGoal[1]++;
                if(pathGoal[1] > 19)
                    pathGoal[1] = 19;
            } else
            if(targetUnit.facing == 1 || targetUnit.facing == 6 || targetUnit.facing == 7)
            {
                pathGoal[1] -= 2;
                if(pathGoal[1] < 0)
                    pathGoal[1] = 0;
            } else
            if(targetUnit.facing == 2 || targetUnit.facing == 4 || targetUnit.facing == 6)
            {
                pathGoal[0]++;
                if(pathGoal[0] > 14)
                    pathGoal[0] = 14;
            } else
            if(targetUnit.facing == 3 || targetUnit.facing == 5 || targetUnit.facing == 7)
            {
                pathGoal[0]--;
                if(pathGoal[0] < 0)
                    pathGoal[0] = 0;
            }
        }
        // The goal is clamped again because the target itself can lie outside the 15x20 view.
        if(pathGoal[0] >= 15)
            pathGoal[0] = 14;
        else
        if(pathGoal[0] < 0)
            pathGoal[0] = 0;
        if(pathGoal[1] >= 20)
            pathGoal[1] = 19;
        else
        if(pathGoal[1] < 0)
            pathGoal[1] = 0;
        // Start equals goal: pathIndex -1 means there is no path to follow.
        if(pathStart[0] == pathGoal[0] && pathStart[1] == pathGoal[1])
        {
            pathIndex = -1;
            return;
        }
        pathFinder.setMap(15, 20, pathMap, mapLeft, mapTop, mapRight, mapBottom);
        pathFinder.findPath(pathStart[0], pathStart[1], mover.facing,  pathGoal[0], pathGoal[1]);
        if((pathIndex = pathFinder.getPathLength()) != -1)
            for(int step = 0; step < pathIndex; step++)
            {
                // Waypoints are stored as pairs, x at even and y at odd indices, in absolute tile
                // coordinates. pathCells must hold twice the path length.
                pathCells[step << 1] = pathFinder.getPathX(step) + cameraX / 18;
                pathCells[(step << 1) + 1] = pathFinder.getPathY(step) + cameraY / 18;
            }
    }

private boolean advanceAlongPath()
    {
        int x = tileX;
        int y = tileY;
        int index = pathIndex;
        boolean reached = false;
        if(index >= 0)
        {
            int column = x / 18;
            int row = y / 18;
            if(column == pathCells[index << 1] && row == pathCells[(index << 1) + 1])
                reached = true;
        }
        if(reached)
        {
            // Waypoints are consumed from the highest index down. true is returned once index 0
            // has been reached.
            if(--pathIndex == -1)
                return true;
            // Aims at the centre of the next waypoint tile (column * 18 + 9) in 8-bit fixed point,
            // scaled so speed is MOVE_SPEED in any direction.
            int dx = pathCells[pathIndex << 1] * 18 + 9 - tileX << 8;
            int dy = pathCells[(pathIndex << 1) + 1] * 18 + 9 - tileY << 8;
            int distance = distanceEstimate(dx, dy);
            velocityX = Layout.MOVE_SPEED * dx / distance;
            velocityY = Layout.MOVE_SPEED * dy / distance;
            facing = directionTo(velocityX, velocityY);
            setFacingAnimation(8, facing, 0);
            if(isLightUnit())
                counters[3] = facing;
        } else
        if(velocityX == 0 && velocityY == 0)
            return true;
        return false;
    }

private void follow(Unit target, int animId)
    {
    	followWithOffset(target, animId, 0, 0);
    }

private void followWithOffset(Unit target, int animId, int yOffset, int behavior)
    {
    	// attributes holds shorts, so the coordinates are truncated to 16 bits.
    	if(followerUnit != null)
        if(followerUnit.tileY != target.bounds[1])
            {
        	followerUnit.attributes[2] = (short) target.tileX;
        	followerUnit.attributes[3] = (short) target.tileY;
            }
    	
    	// A negative animId forces re-placement of an attached follower.
    	if(followerUnit == null || followerUnit.facing < 0 || animId < 0)
        {
            if(followerUnit == null)
                followerUnit = createSprite(15, animId, target.tileX, target.bounds[1], 0, 0);
            if(followerUnit.hasFlag(2048))
                followerUnit.setAnimation(animId, 0);
            // 7000 is about 27 pixels in 8-bit fixed point, placed on the side opposite to facing
            // 3.
            if(target.facing == 3)
                followerUnit.setPosition(target.posX - 7000, (target.bounds[1] + yOffset + 40) << 8);
            else
                followerUnit.setPosition(target.posX + 7000, (target.bounds[1] + yOffset + 40) << 8);
            followerUnit.addBehavior(behavior);
            followerUnit.child = target;
            // There is one shared follower. Its facing holds the owner's unitId while attached and
            // -1 while free.
            followerUnit.facing = unitId;
            
            followerUnit.health = yOffset;
            
            followerUnit.clearFlags(2048);
        }
    }

private void releaseFollower()
    {
        // Only the owner can release the follower. Flag 2048 marks it free, so the next attach
        // resets its animation.
        if(followerUnit != null && followerUnit.facing == unitId)
        {
            followerUnit.child = null;
            followerUnit.facing = -1;
            followerUnit.addFlags(2048);
            followerUnit.clearBehavior(-1);
        }
    }

private void updateKind57() {
        // triggerBounds is built only once, as left, top, right, bottom from the area unit's position
        // (attributes 2 and 3) plus its size (attributes 4 and 5). When attributes[9] is -1 it
        // stays null and the push range is not limited.
        if (this.triggerBounds == null && this.attributes[9] != -1) {
            this.triggerBounds = new int[4];
            Unit area = findEntity(this.attributes[9], true);
            this.triggerBounds[0] = area.attributes[2];
            this.triggerBounds[1] = area.attributes[3];
            this.triggerBounds[2] = area.attributes[2] + area.attributes[4];
            this.triggerBounds[3] = area.attributes[3] + area.attributes[5];
        }
        switch (this.state) {
            case 1000: {
                if (!rectsOverlap(this.bounds, player2.lastBounds)) {
                    releaseFollower();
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
                        releaseFollower();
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
                // Flag 32 is set once a target has been delivered, so this trigger fires only
                // once.
                if (this.hasFlag(32)) return;
                Unit target = findEntity(this.attributes[8], false);
                if (target == null) return;
                int centerX = this.bounds[0] + this.bounds[2] >> 1;
                int centerY = this.bounds[1] + this.bounds[3] >> 1;
                int targetX = 0;
                int targetY = 0;
                // Both points must share one reference. kind1Player is measured by its tile
                // position, while every other target uses the center of its footprint box.
                if (target == kind1Player) {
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
                            player2.tileY = this.bounds[3] + (player2.lastBounds[3] - player2.lastBounds[1]);
                        } else if (player2.facing == 1) {
                            player2.tileY = this.bounds[1];
                        } else if (player2.facing == 2) {
                            player2.tileX = this.bounds[2] + (player2.bounds[2] - player2.bounds[0]) / 2;
                        } else {
                            player2.tileX = this.bounds[0] - (player2.bounds[2] - player2.bounds[0]) / 2;
                        }
                        player2.child = null;
                        // Positions carry 8 fractional bits, so tile coordinates are shifted left
                        // by 8 to stay in step with posX and posY.
                        player2.posX = player2.tileX << 8;
                        player2.posY = player2.tileY << 8;
                        player2.stop();
                        player2.clearBehavior(536870912);
                        target.tileX = this.tileX;
                        target.tileY = this.tileY;
                        target.posX = target.tileX << 8;
                        target.posY = target.tileY << 8;
                        target.stop();
                        GameController.playEffect(17);
                        // The delivered target enters state 1005 with its sequence raised by 27.
                        // State 1005 raises it by 5 more when it moves on to 1002.
                        target.state = 1005;
                        target.setAnimation(target.animation.animId + 32 - 5, 2);
                        this.addFlags(32);
                        GameController.refreshLayout();
                    }
                    // Behavior 1024 makes the sequence step and the light-unit mark happen once on
                    // entering range. Lines 216 to 223 undo them once on leaving.
                    if (!this.hasBehavior(1024)) {
                        if (this.animation.animId != 1) {
                            this.setAnimation(this.animation.animId + 1, 0);
                        }
                        this.addBehavior(1024);
                        if (target.isLightUnit()) {
                            target.addBehavior(131072);
                        }
                    }
                    return;
                }
                if (!this.hasBehavior(1024)) return;
                if (this.animation.animId != 1) {
                    this.setAnimation(this.animation.animId - 1, 0);
                }
                this.clearBehavior(1024);
                if (!target.isLightUnit()) return;
                if (!target.hasBehavior(131072)) return;
                target.clearBehavior(131072);
                this.releaseFollower();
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
                    this.releaseFollower();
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
                if (this.triggerBounds != null && (this.posY + GameController.ml(this.velocityY, GameController.timeScale) > this.triggerBounds[3] << 8 || this.posY + GameController.ml(this.velocityY, GameController.timeScale) < this.triggerBounds[1] << 8 || this.posX + GameController.ml(this.velocityX, GameController.timeScale) > this.triggerBounds[2] << 8 || this.posX + GameController.ml(this.velocityX, GameController.timeScale) < this.triggerBounds[0] << 8)) {
                    player2.child = null;
                    this.state = 1000;
                }
                Unit other = firstSprite;
                while (other != null) {
                    // Only kinds 41 and 57, in the listed states and carrying flag 4096, can stop
                    // the push. The loop ends at the first one that blocks.
                    if (other != this && other.hasFlag(4096) && rectsOverlap(this.bounds, other.lastBounds) && ((other.kind == 41 && (other.state == 1000 || other.state == 1006 || other.state == 1011 || other.state == 1014)) || (other.kind == 57 && (other.state == 1000 || other.state == 1002))) && other.handleSideBlock(this)) {
                        player2.child = null;
                        this.state = 1000;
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
        this.blockCarriedUnit();
        if (this.state == 1000 || this.state == 1014) {
            this.checkGuardTarget();
        }
    }

private void blockCarriedUnit() {
        if (player2.state == 48 && player2.velocityY != 0 && player2.child != null && rectsOverlap(this.lastBounds, player2.child.lastBounds)) {
            this.handleSideBlock(player2.child);
            player2.child.handleSideBlock(player2);
        }
    }

public static void resetGame() {
        power = 5;
        blueScore = 0;
        coins = 0;
        lifePickups = 0;
        bonusTotal = 0;
        (Unit.cameraOwner = Unit.getDefaultZone()).addFlags(0x1000000);
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        pathMap = new byte[300];
        pathStart = new int[2];
        pathGoal = new int[2];
        // -1 marks each slot as empty.
        pathStart[0] = -1;
        pathStart[1] = -1;
        pathGoal[0] = -1;
        pathGoal[1] = -1;
        mapLeft = 10;
        mapTop = 10;
        mapRight = 5;
        mapBottom = 8;
        pathIndex = -1;
        pathFinder = new Dialog();
        focusedActor = null;
        frontRival = null;
        guardTarget = null;
        activeCommander = null;
        followerUnit = null;
        resetCounters();
        usedIdCount = 0;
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
            kind2Player.drawLayer = 101;
            Unit.resortEntity(kind2Player);
            Unit.kind1Player.drawLayer = 100;
            Unit.resortEntity(kind1Player);
            kind2Player.clearFlags(4);
            Unit.kind1Player.clearFlags(4);
        } else {
            kind2Player.drawLayer = 101;
            Unit.resortEntity(kind2Player);
            Unit.kind1Player.drawLayer = 101;
            Unit.resortEntity(kind1Player);
            kind2Player.addFlags(4);
            kind1Player.addFlags(4);
            player2.moveTo(0x60000, 0);
        }
    }

public static void switchPlayer(Unit unit) {
        if (unit == kind2Player) {
            kind2Player.setPosition(player2.posX, player2.posY);
            player2 = kind2Player;
            cameraTarget = kind2Player;
        } else {
            kind1Player.setPosition(player2.posX, player2.posY);
            player2 = kind1Player;
            cameraTarget = kind1Player;
        }
        // Layer 100 may break the order of the unit list, which is sorted by layer and then
        // unitId. The check below relies on that order.
        player2.layer = 100;
        Unit current = player2;
        // re-sort the unit when its new layer breaks the order of the unit list
        if (current.nextUnit != null && (current.layer > current.nextUnit.layer || current.layer == current.nextUnit.layer && current.unitId > current.nextUnit.unitId)
                || current.prevUnit != null && (current.layer < current.prevUnit.layer || current.layer == current.prevUnit.layer && current.unitId < current.prevUnit.unitId)) {
            current.unlinkUnitList();
            Unit.insertUnitList(current);
        }
        player2.stop();
        if (Unit.isTwoPlayer()) {
            player2.moveTo(0x60000, 0);
            player2.addFlags(4);
        } else {
            player2.tryAction(65536, 0, 0);
            player2.clearFlags(4);
            player2.drawLayer = 101;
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

public static Unit registerSprite(short[] attributes, int kind, int animId, int x, int y, int extra) {
        // The copy is one slot longer so the record's table index can be kept at the end. The
        // input must have at least 7 entries because slots up to 6 are written.
        short[] data = new short[attributes.length + 1];
        System.arraycopy(attributes, 0, data, 0, attributes.length);
        data[0] = (short) kind;
        data[1] = GameController.nextGeneratedId++;
        data[6] = (short) animId;
        data[2] = (short) x;
        data[3] = (short) y;
        data[4] = 20480;
        // the last slot keeps the record's index in the data table
        data[data.length - 1] = (short) GameController.entityDefCount;
        // The table index is taken before the count is raised, so it matches the slot stored
        // above.
        GameController.entityDefs[GameController.entityDefCount++] = data;
        GameController.entityDefMap.put(new Integer(data[1]), data);
        return buildSprite(data);
    }

private static Unit createSprite(int kind, int animId, int x, int y, int parent, int dataSize) {
        short[] data = new short[Math.max(8, dataSize)];
        // For kind 63, dataSize must be at least 17, or writing slot 16 goes out of range. The
        // record is then registered as kind 6.
        if (kind == 63) {
            data[16] = (short) kind;
            kind = 6;
        }
        data[5] = 0;
        return Unit.registerSprite(data, kind, animId, x, y, 0);
    }

private Unit spawnUnit(int type) {
        int x = this.tileX;
        // Spawns appear 18 above this unit, type 5 appears level with it, and in two-player mode
        // the simple types appear 1 below it.
        int y = this.tileY - 18;
        if (type == 5) {
            y = this.tileY;
        }
        // pickupAnims is indexed by type, so it needs an entry for every type from 1 to 9. Any type
        // other than 1 to 9 yields null.
        if (type == 1 || type == 2 || type == 3 || type == 6 || type == 9 || type == 5 || type == 7) {
            if (Unit.isTwoPlayer()) {
                y = this.tileY + 1;
            }
            Unit spawned = Unit.createSprite(10, Unit.pickupAnims[type], x, y, 0, 0);
            if (type == 6) {
                spawned.tryAction(0, 1007, 0);
            } else {
                spawned.setScript(LevelData.tablesByIndex[3], 0);
            }
            // The spawn type is kept in counters[3].
            spawned.counters[3] = type;
            if (Unit.isTwoPlayer()) {
                spawned.addFlags(4);
                spawned.drawLayer = 101;
            }
            return spawned;
        } else if (type == 4) {
            Unit spawned;
            (spawned = Unit.createSprite(16, Unit.pickupAnims[type], x, y, 0, 0)).moveTo(0, 1002);
            // Type 4 keeps the spawner's fixed-point y in counters[2].
            spawned.counters[2] = this.posY;
            if (Unit.isTwoPlayer()) {
                spawned.addFlags(4);
                spawned.drawLayer = 101;
            }
            return spawned;
        } else if (type == 8) {
            Unit spawned;
            (spawned = Unit.createSprite(55, Unit.pickupAnims[type], x, y, 0, 0)).moveTo(0, 1000);
            spawned.addFlags(4);
            spawned.health = 20;
            spawned.facing = 3;
            spawned.drawLayer = 101;
            return spawned;
        } else {
            return null;
        }
    }

private void updateBox() {
        if (!this.boxTracksPosition) {
            return;
        }
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.lastBounds == null) {
            this.lastBounds = new int[4];
        }
        // Boxes for fixed-layout kinds are computed once. Clearing boxTracksPosition makes every later call
        // return at once, so these boxes never follow movement.
        if (this.kind == 15 && !this.hasFlag(16384)) {
            this.bounds[0] = this.tileX + this.attributes[8];
            this.bounds[1] = this.tileY + this.attributes[9];
            this.bounds[2] = this.bounds[0] + this.attributes[10];
            this.bounds[3] = this.bounds[1] + this.attributes[11];
            this.boxTracksPosition = false;
            return;
        }
        if (this.kind == 4) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.boxTracksPosition = false;
            return;
        }
        if (this.kind == 9) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.boxTracksPosition = false;
            return;
        }
        if (this.kind == 18 || this.kind == 35) {
            this.bounds[0] = this.tileX + this.attributes[6];
            this.bounds[1] = this.tileY + this.attributes[7];
            this.bounds[2] = this.bounds[0] + this.attributes[8];
            this.bounds[3] = this.bounds[1] + this.attributes[9];
            this.boxTracksPosition = false;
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
            this.boxTracksPosition = false;
        } else if (this.kind == 3) {
            this.bounds[0] = this.attributes[2];
            this.bounds[1] = this.attributes[3];
            this.bounds[2] = this.bounds[0] + this.attributes[6];
            this.bounds[3] = this.bounds[1] + this.attributes[7];
            this.boxTracksPosition = false;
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
                this.animator.readCellRect(sequence, frame, 0, this.bounds, this.unitFlags);
                this.animator.readCellRect(sequence, frame, 1, this.attackBox, this.unitFlags);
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
	 * Build triggerBounds from the sprite frame rectangle selected by the unit's kind,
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
			if (triggerBounds == null) {
				triggerBounds = new int[4];
			}
			// attackId is now the raw sprite frame index
			triggerBounds[0] = GameController.areaBounds[(attackId << 2)];
			triggerBounds[1] = GameController.areaBounds[(attackId << 2) + 1];
			triggerBounds[2] = GameController.areaBounds[(attackId << 2) + 2];
			triggerBounds[3] = GameController.areaBounds[(attackId << 2) + 3];
			return;
		}

		// Fixed square around the position
		if (((kind == TYPE_PIG && attributes[11] == 0) ||
			 (kind == TYPE_ROMANFLY && attributes[12] == 2) ||
			 (kind == TYPE_BOAR)) && hasFlag(4)) {
			if (triggerBounds == null) {
				triggerBounds = new int[4];
			}
			// Half-size 90, so the square is 180 pixels on a side.
			triggerBounds[0] = tileX - 90;
			triggerBounds[1] = tileY - 90;
			triggerBounds[2] = tileX + 90;
			triggerBounds[3] = tileY + 90;
			return;
		}

		// Chain units get the square whatever flag 4 is. When no branch applies, triggerBounds keeps
		// whatever it held before.
		if (kind == TYPE_CHAIN) {
			if (triggerBounds == null) {
				triggerBounds = new int[4];
			}
			triggerBounds[0] = tileX - 90;
			triggerBounds[1] = tileY - 90;
			triggerBounds[2] = tileX + 90;
			triggerBounds[3] = tileY + 90;
		}
	}

	/**
	 * True when the trigger region has been built.
	 *
	 * @return true if triggerBounds is non-null.
	 */
	private boolean hasCollisionRegion(){
		if (this.triggerBounds != null) {
			return true;
		}
		return false;
	}

	/**
	 * Test this unit's box, on each side, against units flagged 4096 or 256 that
	 * are of kind 6, or of kind 34 and not in state 1021. A hit with the box on
	 * the opposite side calls setFlipped with the inverted flag 1.
	 */
	private void checkCollisions()
	{
		boolean frontHit = false;
		int[] backBox = new int[4];
		int[] frontBox = new int[4];

		// Build this unit's box from the offsets and position
		if (!hasFlag(1)) {
			frontBox[0] = baseBox[0];
		} else {
			// Reflects the box about the position. Offset 5 with width 20 spans 5..25 unflipped
			// and -25..-5 flipped.
			frontBox[0] = -baseBox[0] - baseBox[2];
		}
		frontBox[1] = baseBox[1];
		frontBox[2] = baseBox[2];
		frontBox[3] = baseBox[3];
		frontBox[0] += tileX;
		frontBox[1] += tileY;
		// Width and height become the right and bottom edges. This works only after the left and
		// top edges have been moved by the position.
		frontBox[2] += frontBox[0];
		frontBox[3] += frontBox[1];

		// Loop through all units to find potential collision targets
		Unit other = Unit.firstSprite;
		while (other != null) {
			boolean isTarget = other.hasFlag(4096) || other.hasFlag(256);
			if (isTarget
					&& (other.kind == TYPE_PIG || (other.kind == 34 && other.state != 1021))
					&& (other.isFacedBy(player2) || isFacingAway(player2))) {
				// A box of zero width, from baseBox[2] == 0, never counts as a hit.
				if (frontBox[0] != frontBox[2] && rectsOverlap(frontBox, other.bounds)) {
					frontHit = true;
					break;
				}
			}
			other = other.nextUnit;
		}

		// Same box mirrored to the other side
		if (hasFlag(1)) {
			backBox[0] = baseBox[0];
		} else {
			backBox[0] = -baseBox[0] - baseBox[2];
		}
		backBox[1] = baseBox[1];
		backBox[2] = baseBox[2];
		backBox[3] = baseBox[3];
		backBox[0] += tileX;
		backBox[1] += tileY;
		backBox[2] += backBox[0];
		backBox[3] += backBox[1];

		other = firstSprite;
		// This loop runs only when the first side found no hit. Only a hit on the mirrored side
		// changes anything, by flipping flag 1.
		while (other != null && !frontHit) {
			boolean isTarget = other.hasFlag(4096) || other.hasFlag(256);
			if (isTarget
					&& (other.kind == TYPE_PIG || (other.kind == 34 && other.state != 1021))
					&& (!other.isFacedBy(player2) || !isFacingAway(player2))) {
				if (backBox[0] != backBox[2] && rectsOverlap(backBox, other.bounds)) {
					setFlipped(!hasFlag(1));
					return;
				}
			}
			other = other.nextUnit;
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
	static boolean overlapsView(int[] box) {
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
	 * Write -1 at offset 27 of saveBuffer, then pass the buffer to
	 * saveRecord under the name "Asterix".
	 */
	public static void clearCheckpoint() {
		// The byte is written before the buffer is handed over, so it is part of what
		// saveRecord receives. loadCheckpoint does not read offset 27.
		GameController.writeByte(GameController.saveBuffer, 27, -1);
		GameController.saveRecord("Asterix", GameController.saveBuffer);
	}

	/**
	 * Restore the player unit and the global values from saveBuffer.
	 */
	public static void loadCheckpoint()
	{
		// Kind 2 selects kind2Player, any other kind kind1Player
		if (GameController.readByte(GameController.saveBuffer, 9) == 2) {
			player2 = cameraOwner = kind2Player;
		} else {
			player2 = cameraOwner = kind1Player;
		}

		// Restore player2 state
		player2.kind = GameController.readByte(GameController.saveBuffer, 9);
		player2.unitFlags = GameController.readInt(GameController.saveBuffer, 0xA);
		player2.behaviorFlags = GameController.readInt(GameController.saveBuffer, 0xE);

		power = GameController.readByte(GameController.saveBuffer, 0x12);
		coinCounter = GameController.readShort(GameController.saveBuffer, 0x15);
		coins = GameController.readShort(GameController.saveBuffer, 0x17);
		blueScore = GameController.readShort(GameController.saveBuffer, 0x19);

		lifePickups = GameController.readByte(GameController.saveBuffer, 0x1C);
		bonusCount = GameController.readByte(GameController.saveBuffer, 0x1D);
		bonusTotal = GameController.readByte(GameController.saveBuffer, 0x1E);

		player2.posX = GameController.readInt(GameController.saveBuffer, 0x20);
		player2.posY = GameController.readInt(GameController.saveBuffer, 0x24);
		player2.facing = GameController.readByte(GameController.saveBuffer, 0x28);

		usedIdCount = GameController.readShort(GameController.saveBuffer, 0x2A);

		// usedIds must already hold at least 400 entries. The shorts sit two bytes apart from
		// 0x2C, so the last one starts at 842.
		for (int i = 0; i < 400; i++) {
			usedIds[i] = GameController.readShort(GameController.saveBuffer, 0x2C + (i << 1));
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
	private void updateKind61() {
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
						setFacingAnimation(18, facing, 2);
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
						setFacingAnimation(0, facing, 2);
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
					if (tryDamage(player2)) {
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
			// switch in every spawner state. With triggerBounds still null it never matches.
			boolean inRect = pointInRect((player2.lastBounds[0] + player2.lastBounds[2]) >> 1, (player2.lastBounds[1] + player2.lastBounds[3]) >> 1, triggerBounds);
			if (inRect) {
				// Setting 2 sends every later tick through the early branch above until
				// attributes[12] changes.
				attributes[12] = 2;
				moveTo(393216, 1000);
				setFacingAnimation(0, facing, 2);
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
							drawLayer = 98;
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
                        createSprite(16, pickupAnims[4], this.tileX, this.bounds[1], 0, 0).tryAction(0, 1003, 0);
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
                    if (dist < timeScaled(Layout.flySpeed)) {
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
                    final int[] region = { this.attributes[9] + this.tileX, this.attributes[10] + this.tileY, 0, 0 };
                    region[2] = region[0] + this.attributes[11];
                    region[3] = region[1] + this.attributes[12];
                    if (rectsOverlap(region, Unit.player2.bounds)) {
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
                    tryDamage(Unit.player2);
                    Unit other = Unit.firstSprite;
                    while (other != null) {
                        // Only the first matching kind-6 unit is sent to state 1027 per step;
                        // others wait for later steps.
                        if (other.hasFlag(4096) && other.kind == 6) {
                            if (other.state != 1027 && rectsOverlap(other.bounds, this.bounds)) {
                                other.tryAction(0, 1027, 0);
                                break;
                            }
                        }
                        other = other.nextUnit;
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
                        if (rectsOverlap(this.bounds, cameraTarget.bounds)) {
                            // Flag 128 marks the target as inside across steps, so the claim on
                            // cameraOwner and the check of behaviour 16384 happen once per entry.
                            if (!hasFlag(128)) {
                                cameraOwner = this;
                                addFlags(128);
                                if (Unit.player2.hasBehavior(16384)) {
                                    addFlags(16777216);
                                }
                            }
                            break;
                        }
                        if (hasFlag(128)) {
                            // cameraOwner is restored only if this zone still holds it, so leaving
                            // one zone does not undo another zone's later claim.
                            if (cameraOwner == this) {
                                cameraOwner = defaultZone;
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
                // cameraOwner to defaultZone and recycles itself.
                if (firstGone && secondGone) {
                    cameraOwner = defaultZone;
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
                            // On leaving, behaviour 4 is removed first and releaseFollower runs
                            // after.
                            Unit.player2.clearBehavior(4);
                            Unit.player2.releaseFollower();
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
                            GameController.startScript(eventId);
                            break;
                        }
                        case 1:
                            if (this.attributes[13] != -1) {
                                final Unit other = findEntity(this.attributes[13], false);
                                if (other != null) {
                                    other.enable();
                                }
                                if (other == null) {
                                    break;
                                }
                                other.wakeRange = 2;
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
                                    other.enable();
                                }
                                if (other != null) {
                                    other.wakeRange = 2;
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
                                    other.disable();
                                }
                            }
                            Unit second;
                            if (this.attributes[14] != -1 && (second = findEntity(this.attributes[14], false)) != null) {
                                second.disable();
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
                            if (power > 0) {
                                Unit.player2.performAction(4, this);
                                Unit.player2.setFlipped(hasFlag(1));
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
                    final int[] landingBox = { 0, 0, 0, 0 };
                    // Player2's box is moved down by half of one step of its vertical speed, so a
                    // landing is caught slightly early. Example: a step of 8 units moves both
                    // edges down by 4.
                    final int half = GameController.round8(timeScaled(Unit.player2.velocityY)) >> 1;
                    landingBox[0] = Unit.player2.bounds[0];
                    landingBox[1] = Unit.player2.bounds[1] + half;
                    landingBox[2] = Unit.player2.bounds[2];
                    landingBox[3] = Unit.player2.bounds[3] + half;
                    // This catches only a falling player whose tileX lies strictly inside this
                    // unit's horizontal span. The player is then centred on it one unit below its
                    // top and put into action 109.
                    if (rectsOverlap(this.bounds, landingBox) && Unit.player2.velocityY > 0 && Unit.player2.tileX > this.bounds[0] && Unit.player2.tileX < this.bounds[2]) {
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
                boolean fire = false;
                Unit watched = findEntity(this.attributes[9], false);
                if (watched != null && watched.bounds != null) {
                    final int[] box = { 0, 0, 0, 0 };
                    box[0] = this.tileX;
                    box[1] = this.tileY;
                    box[2] = box[0] + this.attributes[7];
                    box[3] = box[1] + this.attributes[8];
                    if (rectsOverlap(box, watched.bounds)) {
                        if (!hasFlag(128)) {
                            addFlags(128);
                            // attributes[6] = 0 fires on entering and 1 on leaving. Flag 128 keeps
                            // the inside state, so each fires once per crossing.
                            fire = (this.attributes[6] == 0);
                        }
                    } else if (hasFlag(128)) {
                        clearFlags(128);
                        fire = (this.attributes[6] == 1);
                    }
                    if (fire) {
                        // An event in attributes[10] takes precedence over a cutscene in
                        // attributes[11]. If both are negative nothing starts, but a use is still
                        // counted.
                        if (this.attributes[10] >= 0)
                            GameController.startScript(this.attributes[10]);
                        else if (this.attributes[11] >= 0)
                            GameController.startScriptAt(this.attributes[11]);
                        // attributes[12] is the number of uses left, with -1 for unlimited.
                        // Starting at 3, the unit fires three times and is recycled on the third.
                        if (this.attributes[12] != -1) {
                            --this.attributes[12];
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
                    if (GameController.sqrt(adx * adx + ady * ady) < this.offsetX + Unit.player2.offsetX)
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
                updateKind57();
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
                                this.setPosition(this.child.posX - 7500, this.child.bounds[1] + this.health + 40 << 8);
                            else
                                this.setPosition(this.child.posX + 7000, this.child.bounds[1] + this.health + 40 << 8);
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
                    this.health = (this.health + this.attributes[7] + 360) % 360;
                    final int dirX = GameController.sin(this.health * GameController.angle360 / 360);
                    final int dirY = GameController.sin(GameController.angle90 - this.health * GameController.angle360 / 360);
                    // facing packs the two values as 16-bit halves, with dirX in the high half
                    // and dirY in the low half.
                    this.facing = (dirX & 0xFFFF) << 16 | (dirY & 0xFFFF);
                    final int startX = this.tileX;
                    final int startY = this.tileY;
                    final int endX = this.tileX + this.attributes[8] * (dirX * 12 >> 8) + (dirX * 28 >> 8);
                    final int endY = this.tileY + this.attributes[8] * (dirY * 12 >> 8) + (dirY * 28 >> 8);
                    if (this.attackBox == null)
                        this.attackBox = new int[4];
                    // With flag 4 the hit box covers the whole segment, and a line test against
                    // player2 is also needed. Without it, only an 18-by-18 box around the far end
                    // counts.
                    if (hasFlag(4)) {
                        this.attackBox[0] = ((startX < endX) ? startX : endX);
                        this.attackBox[1] = ((startY < endY) ? startY : endY);
                        this.attackBox[2] = ((startX > endX) ? startX : endX);
                        this.attackBox[3] = ((startY > endY) ? startY : endY);
                    } else {
                        this.attackBox[0] = endX - 9;
                        this.attackBox[1] = endY - 9;
                        this.attackBox[2] = endX + 9;
                        this.attackBox[3] = endY + 9;
                    }
                    // The box test uses player2's lastBounds, while the line test uses its current
                    // bounds.
                    if (rectsOverlap(this.attackBox, Unit.player2.lastBounds)
                            && (!hasFlag(4) || GameController.clipLine(startX, startY, endX, endY, Unit.player2.bounds[0], Unit.player2.bounds[1], Unit.player2.bounds[2] - Unit.player2.bounds[0],
                                    Unit.player2.bounds[3] - Unit.player2.bounds[1]) != 0)) {
                        tryDamage(Unit.player2);
                    }
                } else {
                    int frameLayer = this.animation.frame;
                    // Frames 5 to 15 draw on layer 150 and others on 80. resortEntity runs only
                    // when the layer changes.
                    if (frameLayer < 5 || frameLayer > 15)
                        frameLayer = 80;
                    else
                        frameLayer = 150;
                    if (frameLayer != this.drawLayer) {
                        this.drawLayer = frameLayer;
                        resortEntity(this);
                    }
                    tryDamage(Unit.player2);
                    break;
                }
                break;
            case 50:
                updateKind50();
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
                    boolean spawnDue = false;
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
                                    spawnDue = true;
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
                                        spawnDue = true;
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
                                spawnDue = true;
                                this.counters[0]++;
                                if (this.counters[0] >= this.attributes[13] && this.attributes[13] != -1) {
                                    this.addFlags(16777216);
                                }
                            }
                            if (spawnDue) {
                                // Types 1, 2, 4 and 5 never set child, so modes that wait on child
                                // do not wait for them.
                                if (this.attributes[10] == 1) {
                                    final int amount = GameController.randomInRange(0, 5);
                                    Unit spawned = null;
                                    final int px = Unit.cameraX + Layout.screenWidth;
                                    final int py = Unit.player2.bounds[1];
                                    for (int ii = 0; ii < amount; ++ii) {
                                        spawned = createSprite(21, 74, px, py + ii * 15, 0, 10);
                                        spawned.setFlipped(true);
                                        spawned.tryAction(0, 1000, 0);
                                    }
                                } else if (this.attributes[10] == 6) {
                                    final Unit spawned = createSprite(50, 114, this.tileX, this.tileY, 0, 17);
                                    spawned.setAnimation(114, 0);
                                    spawned.addFlags(256);
                                    spawned.setScript(lookupRow(38), 1);
                                    this.child = spawned;
                                } else if (this.attributes[10] == 0) {
                                    final Unit spawned = createSprite(6, 0, this.tileX, this.tileY, 0, 17);
                                    spawned.attributes[7] = (short) (this.tileX - 100);
                                    spawned.attributes[8] = (short) (this.tileX + 100);
                                    spawned.attributes[9] = 2000;
                                    spawned.attributes[10] = 2000;
                                    spawned.setFlipped(spawned.posX > Unit.player2.posX);
                                    spawned.addBehavior(512);
                                    spawned.counters[2] = Layout.screenWidth;
                                    this.child = spawned;
                                    spawned.attributes[11] = this.attributes[21];
                                } else if (this.attributes[10] == 2) {
                                    final Unit spawned = createSprite(29, 0, this.tileX, this.tileY, 0, 9);
                                    spawned.setScript(lookupRow(21), 0);
                                    spawned.setSpeedX(this.attributes[14] << 8);
                                    spawned.setSpeedY(this.attributes[15] << 8);
                                    spawned.addFlags(256);
                                } else if (this.attributes[10] == 3) {
                                    final Unit spawned = createSprite(41, 45, this.tileX, this.tileY, 0, 13);
                                    spawned.drawLayer = 101;
                                    spawned.facing = (this.hasBehavior(1) ? 4 : 0);
                                    spawned.addFlags(256);
                                    spawned.attributes[7] = this.attributes[14];
                                    spawned.attributes[8] = this.attributes[15];
                                    // A kind-41 unit with attributes[10] = 7 runs updateAlarmZone
                                    // each step.
                                    spawned.attributes[10] = 7;
                                    spawned.setAnimation(45, 0);
                                    spawned.setScript(lookupRow(31), 1);
                                    // With behaviour 2 this child is not tracked, so it delays
                                    // neither spawns nor the end of the quota.
                                    if (!this.hasBehavior(2))
                                        this.child = spawned;
                                } else if (this.attributes[10] == 4) {
                                    final Unit spawned = createSprite(27, this.attributes[17], this.tileX, this.tileY, 0, 17);
                                    spawned.addFlags(256);
                                    spawned.addBehavior(4096);
                                    spawned.setScript(lookupRow(19), 1);
                                    spawned.attributes[10] = this.attributes[20];
                                } else if (this.attributes[10] == 5) {
                                    final Unit spawned = createSprite(41, 65, this.tileX, this.tileY, 0, 17);
                                    spawned.setAnimation(65, 0);
                                    spawned.addFlags(256);
                                    spawned.addBehavior(4096);
                                    spawned.setScript(lookupRow(31), 1);
                                    spawned.attributes[13] = this.attributes[20];
                                    spawned.setAnimation(this.attributes[17], 0);
                                    spawned.attributes[10] = 9;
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
                    // Every 100 coins collected add one to lifeCount, which is capped at 99.
                    Unit.coinCounter++;
                    Unit.coins++;
                    if (Unit.coinCounter >= 100) {
                        Unit.coinCounter = 0;
                        if (++Unit.lifeCount > 99) {
                            Unit.lifeCount = 99;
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
                    if (dist < timeScaled(Layout.magnetSpeed)) {
                        this.stop();
                        this.tryAction(0, 1001, 0);
                        // Each magnet pickup takes the next slot of usedIds, so the array
                        // needs one slot per such pickup.
                        usedIds[usedIdCount++] = (short) this.unitId;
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
                    final Unit linked = findEntity(this.attributes[17], false);
                    if (linked != null && linked.state == 1005) {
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
                    final int dirX = GameController.sin(this.counters[9] * GameController.angle360 / 360);
                    final int dirY = GameController.sin(GameController.angle90 - this.counters[9] * GameController.angle360 / 360);
                    this.tileX = this.counters[6] + (this.attributes[15] * dirX >> 8);
                    this.tileY = this.counters[7] - (this.attributes[15] * dirY >> 8);
                    // The speed is set to 16 times this step's movement in fixed units, so calls
                    // later in this step see how far the swing moved. It is zeroed again after
                    // carryPlayer, so no velocity is left once the step ends.
                    this.setSpeedX(16 * ((this.tileX << 8) - this.posX));
                    this.setSpeedY(16 * ((this.tileY << 8) - this.posY));
                    this.posX = this.tileX << 8;
                    this.posY = this.tileY << 8;
                    if (this.timerExpired()) {
                        if (this.counters[8] == 0) {
                            this.counters[9] -= 5;
                            // In direction 0 the angle drops 5 degrees per 30 timer units until it
                            // passes -90 - attributes[14]. It is then pinned there and the
                            // direction flips. With attributes[14] = 30 the angle swings between
                            // -120 and -60.
                            if (Math.abs(this.counters[9] + 90) > this.attributes[14]) {
                                this.counters[9] = -this.attributes[14] - 90;
                                this.counters[8] = 1;
                            }
                        } else if (this.counters[8] == 1) {
                            this.counters[9] += 5;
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
                    final Unit linked = findEntity(this.attributes[17], false);
                    if (linked != null && linked.state == 1005) {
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
                updateKind61();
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
                        tryDamage(Unit.player2);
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
        // The inner rect shrinks triggerBounds by a sixth on each side: triggerBounds [0,0,120,60] gives
        // dx=20, dy=10, inner [20,10,100,50].
        int dx=(triggerBounds[2]-triggerBounds[0])/6;
        int dy=(triggerBounds[3]-triggerBounds[1])/6;
        inner[0]=triggerBounds[0]+dx;
        inner[1]=triggerBounds[1]+dy;
        inner[2]=triggerBounds[2]-dx;
        inner[3]=triggerBounds[3]-dy;
        // With behavior 512 only leaving the full rect counts as out of bounds; without it,
        // leaving the inner rect already does.
        if((!pointInRect(tileX,tileY,triggerBounds)&&hasBehavior(512))||(!pointInRect(tileX,tileY,inner)&&!hasBehavior(512)))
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
            // branch whatever health and kind are.
            if(health<=hitDamage[GameController.difficulty]&&kind!=26&&kind!=55||hasBehavior(16))
            {
                // Swaps facing pairs 0↔1 and 2↔3. Facing then picks the edge of triggerBounds: 0 the [1]
                // edge, 1 the [3] edge, 2 the [0] edge, 3 the [2] edge.
                if(dir==0)facing=1;
                else if(dir==1)facing=0;
                else if(dir==2)facing=3;
                else facing=2;
                if(facing==0)
                {
                    // The +1 keeps the far edge reachable, matching the (0,4) calls that pick one
                    // of four facings.
                    counters[8]=GameController.randomInRange(triggerBounds[0],triggerBounds[2]+1);
                    counters[9]=triggerBounds[1];
                }else if(facing==1)
                {
                    counters[8]=GameController.randomInRange(triggerBounds[0],triggerBounds[2]+1);
                    counters[9]=triggerBounds[3];
                }else if(facing==2)
                {
                    counters[8]=triggerBounds[0];
                    counters[9]=GameController.randomInRange(triggerBounds[1],triggerBounds[3]+1);
                }else
                {
                    counters[8]=triggerBounds[2];
                    counters[9]=GameController.randomInRange(triggerBounds[1],triggerBounds[3]+1);
                }
            }else
            {
                int diffX=tileX-player2.tileX;
                int diffY=tileY-player2.tileY;
                int offsetIndex=GameController.randomInRange(0,4);
                // Rerolls so one of the four 35-tile offsets is excluded, chosen by which quadrant
                // the player lies in relative to this unit.
                if(diffX>0&&diffY<0)while(offsetIndex==2)offsetIndex=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY<0)while(offsetIndex==3)offsetIndex=GameController.randomInRange(0,4);
                else if(diffX<0&&diffY>0)while(offsetIndex==0)offsetIndex=GameController.randomInRange(0,4);
                else while(offsetIndex==1)offsetIndex=GameController.randomInRange(0,4);
                if(offsetIndex==0)
                {
                    // In this branch counters[8]/[9] hold tile offsets from the player; in the
                    // other branches they hold absolute tile coordinates.
                    counters[8]=0;
                    counters[9]=-35;
                }else if(offsetIndex==1)
                {
                    counters[8]=-35;
                    counters[9]=0;
                }else if(offsetIndex==2)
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
        int idleAnim=0;
        int walkAnim=3;
        int speed=SPEED_DEFAULT;
        int engageAnim=86;
        if(kind==61){
        	idleAnim=0;
        	walkAnim=3;
        	speed=SPEED_KIND_61;
        	engageAnim=0;
        }else if(kind==26){
        	idleAnim=2;
        	walkAnim=5;
        	speed=SPEED_KIND_26;
        	engageAnim=-1;
        }else if(kind==55){
        	speed=SPEED_KIND_55;
        	engageAnim=-1;
        }
        int[] track=new int[4];
        int dx=(triggerBounds[2]-triggerBounds[0])/6;
        int dy=(triggerBounds[3]-triggerBounds[1])/6;
        track[0]=triggerBounds[0]+dx;
        track[1]=triggerBounds[1]+dy;
        track[2]=triggerBounds[2]-dx;
        track[3]=triggerBounds[3]-dy;
        if((!pointInRect(tileX,tileY,triggerBounds)&&hasBehavior(512))||(!pointInRect(tileX,tileY,track)&&!hasBehavior(512)))
        {
            //turn back to center of track
            int targetX=triggerBounds[0]+triggerBounds[2]>>1;
            int targetY=triggerBounds[1]+triggerBounds[3]>>1;
            targetX<<=8;
            targetY<<=8;
            facing=directionTo(targetX-posX,targetY-posY);
            // timerExpired() comes first, so moveTowardTarget is skipped on a tick when the timer
            // has run out. The projected next position, wrapped, counts as back inside once it
            // re-enters the rect.
            if(timerExpired()||moveTowardTarget(targetX,targetY,speed,GameController.ml(speed,GameController.timeScale),walkAnim,null)||(pointInRect(GameController.round8(posX+GameController.ml(velocityX,GameController.timeScale)),GameController.round8(posY+GameController.ml(velocityY,GameController.timeScale)),triggerBounds)&&hasBehavior(512))||(pointInRect(GameController.round8(posX+GameController.ml(velocityX,GameController.timeScale)),GameController.round8(posY+GameController.ml(velocityY,GameController.timeScale)),track)&&!hasBehavior(512)))
            {
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else if(hasBehavior(512)&&(kind!=6&&kind!=61||health>hitDamage[GameController.difficulty])&&!hasBehavior(16))
        {
            //head for a spot next to the player
            int spotX=player2.tileX+counters[8];
            int spotY=player2.tileY+counters[9];
            facing=directionTo((spotX<<8)-posX,(spotY<<8)-posY);
            if(!hasBehavior(512))
            {
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
            }else if(!pointInRect(spotX,spotY,triggerBounds))
            {
                //target destination not within bounds, stop
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                timer=GameController.randomInRange(500,1000);
            }else if(distanceEstimate(player2.posX-posX,player2.posY-posY)<8960||moveTowardTarget(spotX<<8,spotY<<8,speed,GameController.ml(speed,GameController.timeScale),walkAnim,null))
            {
                //arrived or much too close to the player
                facing=directionTo(player2.posX-posX,player2.posY-posY);
                stop();
                // With no focusedActor the unit switches to state 1003 and plays animation 6 instead
                // of going idle.
                if(focusedActor==null)
                {
                    moveTo(393216,1003);
                    setFacingAnimation(6,facing,2);
                    return;
                }
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                timer=GameController.randomInRange(500,1000);
                return;
            }
        }else
        {
            //move toward the chosen target
            if((kind==6||kind==61)&&health<=hitDamage[GameController.difficulty])speed<<=1;
            int targetX=counters[8]<<8;
            int targetY=counters[9]<<8;
            // moveTowardTarget is evaluated before timerExpired, so the unit moves even on the
            // tick its timer runs out.
            if(hasBehavior(16)&&(moveTowardTarget(targetX,targetY,speed,GameController.ml(speed,GameController.timeScale),walkAnim,player2)||timerExpired()))
            {
                //close enough to player (waited too long for player), stop
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                clearBehavior(16);
                return;
            }if(moveTowardTarget(targetX,targetY,speed,GameController.ml(speed,GameController.timeScale),walkAnim,null)&&hasBehavior(512)&&health<=hitDamage[GameController.difficulty]&&kind!=26&&kind!=55)
            {
                //arrived at target location, engage
                moveTo(393216,1000);
                facing=directionTo(player2.posX-posX,player2.posY-posY);
                setFacingAnimation(engageAnim,facing,0);
                // The engage tile is stored in attributes[2]/[3]. isPathClear and evaluateTarget
                // use attributes[2] as the horizontal anchor.
                attributes[2]=(short)tileX;
                attributes[3]=(short)tileY;
                return;
            }if(timerExpired())
            {
                //waited to long, stop
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
                if(hasBehavior(512))timer=GameController.randomInRange(500,1000);
                else timer=GameController.randomInRange(1000,1500);
                return;
            }if(rectsOverlap(player2.lastBounds,lastBounds)&&((player2.tileX<=tileX&&velocityX<0)||(player2.tileX>tileX&&velocityX>0)||(player2.tileY<=tileY&&velocityY<0)||(player2.tileY>tileY&&velocityY>0)))
            {
            	//player direction blocked
                stop();
                moveTo(393216,1000);
                setFacingAnimation(idleAnim,facing,0);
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
            for(Unit other=firstSprite;other!=null;other=other.nextUnit)
            {
            	//stop if an overlapping kind 41 unit lies in the direction of vertical movement
                if(!other.hasFlag(4096))continue;
                if(other.kind!=41)continue;
                if(other.state!=1000&&other.state!=1006&&other.state!=1011&&other.state!=1014)continue;
                if(!rectsOverlap(other.bounds,lastBounds))continue;
                if(directionTo(other.posX-posX,other.posY-posY)==0&&velocityY<0)
                {
                    stop();
                    return;
                }if(directionTo(other.posX-posX,other.posY-posY)==1&&velocityY>0)
                {
                    stop();
                    return;
                }
            }
        }
    }
    
    private boolean canMoveTowards(Unit target)
    {
        //check path blocked or impossible to reach heading
        if(!isPathClear(target)&&(!rectsOverlap(target.bounds,bounds)||(kind==6&&attributes[11]==7)))return false;
        // Side effect: when target is on the other side, setFlipped receives the inverse of flag 1.
        if(!isFacingToward(target))setFlipped(!hasFlag(1));
        return true;
    }
    
    private boolean isPathClear(Unit target)
    {
        //check direction of heading trying to reach target
        int minDx=0;
        int minDy=0;
        int maxDx=0;
        int maxDy=0;
        switch (kind)
        {
        case 6:
        case 61:
            if(isTwoPlayer())
            {
                // In two-player mode the centre of target's last bounds must lie in triggerBounds. Without a
                // collision region the path always counts as clear.
                if(hasCollisionRegion())return pointInRect(target.lastBounds[0]+target.lastBounds[2]>>1,target.lastBounds[1]+target.lastBounds[3]>>1,triggerBounds);
                return true;
            }minDx=-counters[2];
            maxDx=counters[2];
            if(hasBehavior(512))minDy=-(270*2);
            else minDy=-54;
            if(attributes[11]==8)maxDy=216;
            else maxDy=54;
            // Quick reject when the row gap exceeds the window height maxDy-minDy: 108 normally, up to
            // 756 with behavior 512 and attribute mode 8.
            if(Math.abs(tileY-target.tileY)>maxDy-minDy)return false;
            if(hasCollisionRegion())
            {
                int pointX=target.bounds[0]+target.bounds[2]>>1;
                int pointY=target.tileY;
                int centerY=bounds[1]+bounds[3]>>1;
                int[] track=new int[4];
                track[0]=triggerBounds[0];
                track[2]=triggerBounds[2];
                track[1]=centerY+minDy;
                track[3]=centerY+maxDy;
                return pointInRect(pointX,pointY,track);
            }
            break;
        case 26:
            if(isTwoPlayer())
            {
                if(hasCollisionRegion())return pointInRect(target.lastBounds[0]+target.lastBounds[2]>>1,target.lastBounds[1]+target.lastBounds[3]>>1,triggerBounds);
                return true;
            }return false;
        default:
        }
        int pointX=target.bounds[0]+target.bounds[2]>>1;
        int pointY=target.tileY;
        int anchorX=attributes[2];
        int centerY=bounds[1]+bounds[3]>>1;
        int fromDx;
        int toDx;
        if(!hasFlag(1))
        {
            fromDx=minDx;
            toDx=maxDx;
        }else
        {
            fromDx=-maxDx;
            toDx=-minDx;
        }
        int[] track=new int[4];
        track[0]=anchorX+fromDx;
        track[1]=centerY+minDy;
        track[2]=anchorX+toDx;
        track[3]=centerY+maxDy;
        return pointInRect(pointX,pointY,track);
    }
    
    private int evaluateTarget(Unit target)
    {
        //rate how this unit can reach target
        int distX=Math.abs(target.tileX-tileX);
        int distY=Math.abs(target.tileY-tileY);
        // Score 4 means reachable now, 1 means close, 0 means not reachable. Overlap scores 4,
        // except kind 6 in mode 7.
        if(rectsOverlap(target.bounds,bounds)&&(kind!=6||attributes[11]!=7))return 4;
        if(!isFacingToward(target))return 0;
        if(kind==6)
        {
            int minDistX=0;
            int maxDistX=60;
            if(attributes[11]==7)
            {
                // In mode 7 the horizontal band becomes [0,75] or [60,75], depending on direction
                // and the leftSideTile/rightSideTile latches.
                if((hasFlag(1)&&velocityX>0&&(tileX>=attributes[2]+counters[2]||rightSideTile==2))||(!hasFlag(1)&&velocityX<0&&(tileX<=attributes[2]-counters[2]||leftSideTile==2)))minDistX=0;
                else minDistX=60;
                maxDistX=75;
            }if(hasCollisionRegion())
            {
                if(target.tileX>=triggerBounds[0]&&target.tileX<=triggerBounds[2]&&target.tileY>=triggerBounds[1]&&target.tileY<=triggerBounds[3])
                {
                    if(distX>=minDistX&&distX<=maxDistX&&distY<=18)return 4;
                    return 1;
                }
            }else if(distY>=-54&&distY<=54)
            {
                // Samples the tile row just below the player's bottom edge, at 18 units per tile:
                // bounds[3]=35 gives row 2.
                if(distX>=minDistX&&distX<=maxDistX&&(distY<=18||(attributes[11]==7&&isBlockingType(groundTile))||isBlockingType(getTileCost(player2.tileX/18,(player2.bounds[3]+1)/18))))return 4;
                if(distX<=counters[2])return 1;
            }
        }else if(kind==26)if(distY>=-54&&distY<=54&&distX<=60&&distY<=10)return 4;
        return 0;
    }
    
    private boolean isFacingToward(Unit target)
    {
    	//target lies on the side given by flag 1
        if(target.tileX<tileX==hasFlag(1))return true;
        return false;
    }
    
    private boolean isFacedBy(Unit target)
    {
    	//this unit lies on the side target faces
        if((target.hasFlag(1)&&tileX<target.tileX)||(!target.hasFlag(1)&&tileX>target.tileX))return true;
        return false;
    }
    
    private boolean isAtLimit(int leftLimit, int rightLimit)
    {
    	// Being blocked ahead counts as at the limit, whatever the position.
    	if(isBlockedAhead())return true;
        if(tileX<=leftLimit&&hasFlag(1))return true;
        if(tileX>=rightLimit&&!hasFlag(1))return true;
        return false;
    }
    
    private boolean tryJump()
    {
        if(!acceptsInput())return false;
        // -65536 marks that no action is chosen; 101 is the only action set here.
        int action=-65536;
        // Horizontal speed is saved before tryAction so it can be restored afterwards.
        int savedVelocityX=velocityX;
        if(upLeftHeld||upRightHeld||(upHeld&&state!=33&&state!=32))
        {
            // upLeftHeld takes priority over upRightHeld when both are set.
            if(upLeftHeld)setFlipped(true);
            else if(upRightHeld)setFlipped(false);
            action=101;
        }if(action!=-65536)
        {
            tryAction(131072,action,0);
            if(upHeld||Math.abs(savedVelocityX)>TURN_SPEED_LIMIT)setSpeedX(savedVelocityX);
            return true;
        }return false;
    }
    
    private boolean tryLand()
    {
        // Moving up (negative velocityY) never lands.
        if(velocityY<0)return false;
        boolean landed=false;
        if(onGround||carrier!=null)
        {
            setSpeedY(0);
            landed=true;
        }return landed;
    }
    
    private boolean tryStartClimb()
    {
        boolean climb=false;
        if(hasBehavior(Integer.MIN_VALUE))return false;
        // stateFlags is compared for equality, not tested as a bitmask.
        if(headTile==8&&stateFlags==65536&&(upHeld||upPressed))climb=true;
        else if(belowGroundTile==8&&stateFlags==131072&&((velocityY>0&&hasBehavior(33554432))||!hasBehavior(33554432))&&!hasBehavior(512))climb=true;
        if(climb)tryAction(262144,20,0);
        return climb;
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
    
    private static boolean isOutOfPower()
    {
        if(power<=0)return true;
        return false;
    }
    
    private boolean isSpecialUnit(boolean requireFlag2)
    {
        // With requireFlag2 false, flag 2 is not required.
        if((kind==41)&&(!requireFlag2||hasFlag(2))&&(state==1009))return true;
        return false;
    }
    
    //check for another kind 41 unit in state 1009 or 1010 linked to this unit
    private boolean hasLinkedBuilder()
    {
    	for (Unit other=activeHead;other!=null;other=other.nextActive)
        {
            // the other unit's attributes[7] holds the id it links to; the unit itself is excluded.
            if(other.hasFlag(4096)&&other!=this&&other.kind==41&&(other.state==1009||other.state==1010)&&other.attributes[7]==unitId)
                return true;
        }
        return false;
    }
    
    private boolean updateBuilderQueue(boolean resetTimers)
    {
    	for (Unit other=activeHead;other!=null;other=other.nextActive)
        {
            if(other.hasFlag(4096)&&other!=this&&other.kind==41&&(other.state==1009||other.state==1010)&&other.attributes[7]==unitId)
            {
                // With resetTimers true every matching unit's timer is reset and the result is true. With resetTimers
                // false it returns false at the first one still counting.
                if(resetTimers)other.timer=other.attributes[14];
                else if(other.timer>0L)return false;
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
                    this.checkGuardTarget();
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
                        touchingRival = true;
                        this.follow(this, 1);
                    } else {
                        frontRival = null;
                        touchingRival = false;
                        this.releaseFollower();
                    }
                    if (rectsOverlap(this.bounds, player2.bounds) && fireReleased) {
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
                    touchingRival = false;
                    this.releaseFollower();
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
                                this.checkGuardTarget();
                                // break skips the releaseFollower() and second checkGuardTarget()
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
                        this.releaseFollower();
                    }
                    this.checkGuardTarget();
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
                                    .releaseFollower();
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
                        // Returning here also skips checkGuardTarget() when the units are more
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
                                .releaseFollower();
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
                    this.checkGuardTarget();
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
                    this.blockCarriedUnit();
                    this.checkGuardTarget();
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
                if (rectsOverlap(this.bounds, player2.bounds) && fireReleased) {
                    if (this.hasLinkedBuilder()) {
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
                if (this.hasLinkedBuilder() && this.timerExpired()) {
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
                int belowTile = getTileCost(other.tileX / 18, (other.bounds[3] + 1) / 18);
                int belowLeftTile = getTileCost(other.tileX / 18 - 1, (other.bounds[3] + 1) / 18);
                // Codes 13 and 14, or 2 beside 14, push the unit down by half the overlap; code 6
                // pushes it by the full overlap.
                if (belowTile != 13 && belowTile != 14 && (belowTile != 2 || belowLeftTile != 14)) {
                    if (belowTile == 6) {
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
                int belowTile = getTileCost(other.tileX / 18, (other.bounds[3] + 1) / 18);
                int belowLeftTile = getTileCost(other.tileX / 18 - 1, (other.bounds[3] + 1) / 18);
                if (belowTile != 12 && belowTile != 11 && (belowTile != 2 || belowLeftTile != 11)) {
                    if (belowTile == 5) {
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
     * Does nothing while GameController.pendingCount is nonzero; otherwise it recycles firedZone,
     * clears popupShown, resets player2 to flags 65536 and switches game state to 5.
     */
    private static void dismissPopup() {
        if (GameController.pendingCount == 0) {
            GameController.closePopup();
            if (firedZone != null) {
                firedZone.recycle(true);
            }
            firedZone = null;
            popupShown = false;
            player2.tryAction(65536,
                    0, 0);
            GameController.setPendingState(5);
        }
    }

    /**
     * Created lazily on first use; creating it consumes one GameController.nextId.
     */
    static Unit getDefaultZone() {
        if (defaultZone == null) {
            short[] attrs = new short[15];
            attrs[0] = 3;
            attrs[1] = GameController.nextGeneratedId++;
            attrs[4] = 32;
            defaultZone = buildSprite(attrs);
        }
        return defaultZone;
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
            if (cameraOwner.attributes[8] == 2) {
                if (cameraOwner.attributes[9] >= 0) {
                    targetX = cameraTarget.tileX - cameraOwner.attributes[9];
                    if (isTwoPlayer()) {
                        fixedX = true;
                    }
                }
                if (cameraOwner.attributes[10] >= 0) {
                    targetY = cameraTarget.tileY - cameraOwner.attributes[10];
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
                    if (cameraTarget.facing != 2 && cameraTarget.facing != 4 && cameraTarget.facing != 6) {
                        if (cameraTarget.facing != 3 && cameraTarget.facing != 5 && cameraTarget.facing != 7) {
                            baseX = cameraTarget.tileX;
                            offset = Layout.CAMERA_OFFSET_X;
                        } else {
                            baseX = cameraTarget.tileX;
                            offset = third;
                        }
                    } else {
                        baseX = cameraTarget.tileX;
                        offset = third << 1;
                    }
                } else if (cameraTarget.stateFlags == 196608
                        && (cameraTarget.state == 27 || cameraTarget.state == 33 || cameraTarget.state == 34
                        || cameraTarget.state == 35 || cameraTarget.state == 32)) {
                    baseX = cameraTarget.tileX;
                    offset = Layout.CAMERA_OFFSET_X;
                } else {
                    // With flag 1 the target sits one step from the right edge, otherwise one step
                    // from the left: width 240 and step 24 give offsets 216 and 24.
                    int steps = Layout.screenWidth / Layout.CAMERA_STEP - 1;
                    baseX = cameraTarget.tileX;
                    offset = cameraTarget.hasFlag(1) ? Layout.CAMERA_STEP * steps : Layout.CAMERA_STEP;
                }
                targetX = baseX - offset;
            }
            if (!fixedY) {
                if (isTwoPlayer()) {
                    if (cameraTarget.facing != 0 && cameraTarget.facing != 4 && cameraTarget.facing != 5) {
                        if (cameraTarget.facing != 1 && cameraTarget.facing != 6 && cameraTarget.facing != 7) {
                            targetY = cameraTarget.tileY - Layout.CAMERA_OFFSET_Y;
                        } else {
                            targetY = cameraTarget.tileY - Layout.CAMERA_OFFSET_Y;
                        }
                    } else {
                        targetY = cameraTarget.tileY - Layout.CAMERA_OFFSET_Y / 2 * 3;
                    }
                } else if (cameraTarget.stateFlags == 131072) {
                    // For flags 131072 the camera holds its height while the target stays between
                    // the minimum and maximum offsets.
                    if (cameraTarget.tileY - cameraY < Layout.CAMERA_MIN_OFFSET_Y) {
                        targetY = cameraTarget.tileY - Layout.CAMERA_MIN_OFFSET_Y;
                    } else if (cameraTarget.tileY - cameraY > Layout.CAMERA_MAX_OFFSET_Y) {
                        targetY = cameraTarget.tileY - Layout.CAMERA_MAX_OFFSET_Y;
                    } else {
                        targetY = cameraY;
                    }
                } else if (cameraMode == 1) {
                    targetY = cameraTarget.bounds[3] - Layout.CAMERA_MAX_OFFSET_Y + Layout.CAMERA_OFFSET_Y / 2;
                } else {
                    targetY = cameraTarget.bounds[3] - Layout.CAMERA_MAX_OFFSET_Y;
                }
            }
            // Zone type 3 keeps the view inside the zone on the sides flagged in attribute 12
            if (cameraOwner.attributes[8] == 3) {
                if ((cameraOwner.attributes[12] & 1) != 0 && targetX < cameraOwner.bounds[0]) {
                    targetX = cameraOwner.bounds[0];
                }
                if ((cameraOwner.attributes[12] & 4) != 0 && targetX + Layout.screenWidth > cameraOwner.bounds[2]) {
                    targetX = cameraOwner.bounds[2] - Layout.screenWidth;
                }
                if ((cameraOwner.attributes[12] & 2) != 0 && targetY < cameraOwner.bounds[1]) {
                    targetY = cameraOwner.bounds[1];
                }
                if ((cameraOwner.attributes[12] & 8) != 0 && targetY + Layout.screenHeight > cameraOwner.bounds[3]) {
                    targetY = cameraOwner.bounds[3] - Layout.screenHeight;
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
            if (cameraOwner.hasFlag(16777216)) {
                setCamera(targetX, targetY);
                cameraX = targetX;
                cameraY = targetY;
                cameraOwner.clearFlags(16777216);
                return;
            }
            int accel = GameController.ml(Layout.CAMERA_ACCEL, GameController.timeScale);
            int stepX;
            if (isTwoPlayer()) {
                // In two-player mode a still target inside the middle band of CAMERA_OFFSET_X/2 to
                // 3/2 of it stops horizontal scrolling.
                if (cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.posY == cameraTarget.prevPosY
                        && cameraTarget.tileX - cameraX >= Layout.CAMERA_OFFSET_X / 2
                        && cameraTarget.tileX - cameraX <= Layout.CAMERA_OFFSET_X / 2 * 3) {
                    cameraSpeedX = 0;
                } else if (cameraSpeedX < maxSpeedX) {
                    if (cameraTarget.posX == cameraTarget.prevPosX) {
                        // An axis on which the target is not moving accelerates at an eighth of
                        // the rate.
                        cameraSpeedX += accel / 8;
                    } else {
                        cameraSpeedX += accel;
                    }
                }
                if (cameraSpeedY < maxSpeedY) {
                    if (cameraTarget.posY == cameraTarget.prevPosY) {
                        cameraSpeedY += accel / 8;
                    } else {
                        cameraSpeedY += accel;
                    }
                }
                // Speeds are fixed point and are turned into pixels before limiting the step.
                stepX = clampStep(targetX - cameraX, GameController.round8(cameraSpeedX));
            } else {
                if (cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.posY == cameraTarget.prevPosY
                        && cameraTarget.stateFlags != 196608) {
                    cameraSpeedX = 0;
                } else if (cameraSpeedX < maxSpeedX) {
                    cameraSpeedX += accel;
                }
                stepX = clampStep(targetX - cameraX, GameController.round8(cameraSpeedX));
                // Vertical speed only grows here while the target height differs; this method
                // never lowers it in single-player mode.
                if (targetY != cameraY && cameraSpeedY < maxSpeedY) {
                    cameraSpeedY += accel;
                }
            }
            int stepY = clampStep(targetY - cameraY, GameController.round8(cameraSpeedY));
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
     * Roaming step of kinds 6, 26 and 61 inside triggerBounds: 1000 waits for the timer and picks a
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
                tryDamage(player2);
                break;
            default:
                break;
        }

        if (state == 1000 || state == 1001) {
            // Behavior 512 tracks whether the player's point is inside triggerBounds.
            if (pointInRect(player2.tileX, player2.tileY, triggerBounds) && !hasBehavior(512)) {
                addBehavior(512);
            } else if (!pointInRect(player2.tileX, player2.tileY, triggerBounds) && hasBehavior(512)) {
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
                } else if (isAtLimit(attributes[7], attributes[8])) {
                    // At a limit (or a wall) it turns and waits.
                    setFlipped(!hasFlag(1));
                    tryAction(0, 1000, 0);
                    timer = 1000L;
                }
                break;
            case 1003:
                stop();
                timer = 1000L;
                tryDamage(player2);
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
    private void updateKind50() {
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
