final class Unit implements Layout {

    private static int[] altTransitionTable = {1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private int stateFlags;
    private int state;
    private int actionFlags;
    private int jumpTarget;
    public int[] animIds;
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
    private int facing;
    public static long lastActionTime;
    private int lastDeltaX = 0;
    private int lastDeltaY = 0;
    private static int[][] pathCache = new int[100][5];
    private static int heightOffset;
    private static int queuedAction;
    private static boolean inMenu;
    private static Unit focusedActor;
    private static Unit frontRival;
    private boolean hasRival = false;
    private static int[] damageTable;
    public static boolean debugMode2;
    private static int[] frameTable;
    static int cameraX;
    static int cameraY;
    static Unit player;
    static Unit bossActor;
    private static Unit cachedTarget;
    static int score;
    static int lives;
    private static int[] lookup;
    private static boolean isAi;
    private static Unit guardTarget;
    private static int leftTile;
    private static int phase;
    private static int phaseB;
    private static int countC;
    private static int countD;
    private static boolean debugMode;
    private static boolean wallLeft;
    private static boolean wallRight;
    private static byte[] tileData;
    private static int[] buffA;
    private static int[] buffB;
    private static int lastIndex;
    private static int[] bestLaps;
    Unit nextUnit;
    static Unit firstSprite;
    private static Unit activeHead;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    int layer2;
    short[] attributes;
    int[] counters;
    private long timer;
    private int idleTicks;
    Animation animation;
    private BitmapFont animator;
    public static Unit lastTarget;
    public static Unit cursorUnit;
    static Unit player2;
    public static int coins;
    public static int canRescue;
    public static int blueKills;
    public Unit child;
    private Unit carrier;
    private static Unit controllingEntity;
    private static Unit followerUnit;
    public static boolean inRange;
    private static boolean finalLap;
    private static Unit activeCommander;
    public int[] bounds;
    private int[] lastBounds;
    private int[] attackBox;
    private boolean alive = true;
    private static int[] baseBox;
    public static short[] cardCosts;
    public static short[] cardIds;

    private void tick() {
        // Free camera: the direction keys move the view directly.
        if (gameController.freeCamera) {
            velocityY = 0;
            velocityX = 0;
            // Only one direction moves per tick, checked in the order 3/10, 4/12, 1/8, 2/14. Each
            // step is 5120, which is 20 whole units in 8-bit fixed point.
            if (!gameController.isKeyDown(3) && !gameController.isKeyDown(10)) {
                if (!gameController.isKeyDown(4) && !gameController.isKeyDown(12)) {
                    if (!gameController.isKeyDown(1) && !gameController.isKeyDown(8)) {
                        if (gameController.isKeyDown(2) || gameController.isKeyDown(14)) {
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
        if (gameController.gameMode == 3 && player2 == this) {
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
            if (gameController.tickCounter > 15) {
                player.addFlags(16777216);
            }
            if (gameController.lockTimer == 0) {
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
                                            if (!gameController.isSoundReady()) {
                                                gameController.initSound();
                                            }
                                            if (debugMode2) {
                                                gameController.playMusic(17);
                                            } else {
                                                gameController.playSound(16);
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
                                    if ((jumpRequested() || canInteract) && hasBehavior(64) && isTwoPlayer()) {
                                        gameController.onFallStart();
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
                                                follow(lastTarget, 20, 0, 1);
                                            } else {
                                                follow(lastTarget, 19, 0, 1);
                                            }
                                        } else {
                                            follow(lastTarget, 21, 0, 1);
                                        }
                                        // Control passes to cursorUnit in single-player mode and
                                        // to lastTarget in two-player mode. The new player2
                                        // restarts in state 0, and a commander sprite with a 5000
                                        // timer is spawned at its position.
                                        if (dirty2 && gameController.difficulty > 2 && (hasBehavior(131072) || hasBehavior(1073741824))) {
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
                            gameController.playMusic(15);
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
                        if (moveToward(player2.posX, player2.posY, Layout.followDistance, applyPhase(Layout.followDistance))) {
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
                            follow(cursorUnit, 0, 0, 1);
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
                            // vertically, with negative y when facesUp().
                            int pushSpeed = gameController.difficulty == 2 ? Layout.hardDashSpeed : Layout.dashSpeed;
                            if (this.facing != 2 && this.facing != 3) {
                                setSpeedY(facesUp(this.facing) ? -pushSpeed : pushSpeed);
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
                            if (animation.frame > 1 && player2.animation.frames.markerAt(player2.animation.animId, player2.animation.frame) >= 0) {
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
                        if (jumpRequested() && (carrier == null || carrier.kind != 11)) {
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
                        if (!jumpRequested()) {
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
                if (!gameController.isSoundReady()) {
                    gameController.initSound();
                }
                gameController.playSound(13);
                // pauseOnHit sleeps the calling thread for 200 ms, which holds up the tick. An
                // interrupt only cuts the pause short.
                if (gameController.pauseOnHit) {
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
                        if (hasLanded()) {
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
                                gameController.playSound(13);
                                if (gameController.pauseOnHit) {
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
                    if (jumpRequested()) {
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
                    if (hasLanded() && (controllingEntity == null || !controllingEntity.hasBehavior(2))) {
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
                        player2.engage(player2, 0);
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
                            ready = moveToward(getNextX(), posY, Layout.followStep, applyPhase(Layout.followStep));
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
                    if (moveToward(player2.posX, player2.posY, Layout.followDistance, applyPhase(Layout.followDistance))) {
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
                        moveToward(targetX, player2.carrier.posY, Layout.followStep, applyPhase(Layout.followStep));
                        setAnimation(5, 0);
                        break;
                    }
                    stop();
                    setAnimation(2, 0);
                    break;
                case 208:
                    // The follower uses animation 62 while player2 is in mode 196608, and 2
                    // otherwise.
                    if (followerSettled()) {
                        if (player2.stateFlags == 196608) {
                            setAnimation(62, 0);
                            break;
                        }
                        setAnimation(2, 0);
                    }
                    break;
                case 209:
                    if (moveToward(pathX(0), pathY(0), Layout.followStep, applyPhase(Layout.followStep))) {
                        setPosition(pathX(0), pathY(0));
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
                    if (followerSettled()) {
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

}
