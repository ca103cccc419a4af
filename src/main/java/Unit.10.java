final class Unit implements Layout {

    private static Unit currentHost;
    public static boolean paused;
    public static int tickCount;
    private int stateFlags;
    private int state;
    /**
     * The value 99999 means nothing is pending; a negative value counts up by frame time in state
     * 1015 and fires event 6 once it turns positive.
     */
    private static int pendingDelay = 99999;
    private static boolean dirty;
    private static boolean blocked;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean boostHeld;
    private static boolean canInteract;
    public static long lastActionTime;
    private static int[][] pathCache = new int[100][5];
    private static Unit frontRival;
    public static boolean debugMode2;
    static int cameraX;
    static int cameraY;
    static Unit cameraZone;
    static Unit sharedUnit;
    private static Unit cameraTarget;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    private static int cameraMode;
    private static boolean locked;
    private static byte[] data;
    Unit next;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    short[] attributes;
    static Unit player2;
    public static int spawnTotal;
    public static int frameNumber;
    public static int levelNumber;
    public static int stageNumber;
    public Unit child;
    private Unit carrier;
    public int[] bounds;
    private int[] lastBounds;
    private boolean enabled = true;
    public static short[] templateAttributes;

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
                        Game.startSound(17);
                        if (Game.soundEnabled) {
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
                                if (Game.soundEnabled) {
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
                                Game.playSound(17);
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
                        this.timer -= Game.frameTime;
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
                        pendingDelay += Game.frameTime;
                    }
                    // The sentinel 99999 is excluded so an idle value never fires the event.
                    if (pendingDelay > 0 && pendingDelay != 99999) {
                        Game.triggerEvent(6);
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
                        Game.playSound(17);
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
                    if (this.blueScore()) {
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
                if (this.blueScore() && this.timerExpired()) {
                    this.updateBuilderQueue(true);
                    this.tryAction(0, 1004, 0);
                    this.clearBehavior(2);
                }
                int index;
                // Open the slot only when it exists and neither bit 1 nor bit 4 is set in its
                // flags.
                if ((index = Game.findSlot(this.attributes[15])) >= 0
                        && (Game.slotFlags[index] & 4) == 0
                        && (Game.slotFlags[index] & 1) == 0) {
                    Game.openSlot(index);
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
                        this.moveTowardTarget(true);
                    } else if (this.timerExpired()) {
                        if (this.attributes[16] == 0) {
                            this.moveTowardTarget(false);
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
                    player2.posX += Game.scale(this.velocityX, Game.timeScale);
                    player2.posY += Game.scale(this.velocityY, Game.timeScale);
                    player2.tileY = Game.toPixels(player2.posY);
                    player2.tileX = Game.toPixels(player2.posX);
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
                if (other.tileX > this.bounds[0] && other.tileX < this.bounds[2]) {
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
        if (rectsOverlap(other.bounds, this.bounds) && (this.kind == 51 || Math.abs(this.isSpecialUnit(
                true) ? other.bounds[1] : other.tileY - this.tileY) < gap)) {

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
            if (other.tileY > top && other.tileY - Game.scale(Game.toPixels(other.velocityY), Game.timeScale) < this.tileY && other.tileX < right && other.tileX > left && (other.velocityY > 0 || this.velocityY < 0)) {
                other.tileY = top;
            } else if (other.tileY < bottom + size && other.tileY - Game.scale(Game.toPixels(other.velocityY), Game.timeScale) > this.tileY && other.lastBounds[0] < right && other.lastBounds[2] > left && (other.velocityY < 0 || this.velocityY > 0)) {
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
     * Does nothing while Game.pendingCount is nonzero; otherwise it recycles the host, clears
     * finalLap, resets player2 to flags 65536 and switches game state to 5.
     */
    private static void shutdown() {
        if (Game.pendingCount == 0) {
            Game.reset();
            if (currentHost != null) {
                currentHost.recycle(true);
            }
            currentHost = null;
            finalLap = false;
            player2.tryAction(65536,
                    0, 0);
            Game.changeState(5);
        }
    }
    private static boolean finalLap;

    /**
     * Created lazily on first use; creating it consumes one Game.nextId.
     */
    static Unit getSharedUnit() {
        if (sharedUnit == null) {
            short[] attrs = new short[15];
            attrs[0] = 3;
            attrs[1] = Game.nextId++;
            attrs[4] = 32;
            sharedUnit = create(attrs);
        }
        return sharedUnit;
    }

    static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        Screen.scrollTo(0, cameraX, cameraY);
    }

    /**
     * Skipped while paused or while player2 is in state 54 or 55; both speeds scale with
     * timeScale.
     */
    static void updateCamera() {
        if (Game.isPaused()) {
            return;
        }
        if (player2.state != 55 && player2.state != 54) {
            int targetX = cameraX;
            int targetY = cameraX;
            int maxSpeedX = Game.scale(Layout.CAMERA_SPEED_X, Game.timeScale);
            int maxSpeedY = Game.scale(Layout.CAMERA_SPEED_Y, Game.timeScale);
            if (isTwoPlayer()) {
                maxSpeedX = Game.scale(Layout.CAMERA_SPEED_X_2P, Game.timeScale);
                maxSpeedY = Game.scale(Layout.CAMERA_SPEED_Y_2P, Game.timeScale);
            }
            boolean fixedX = false;
            boolean fixedY = false;
            // Zone type 2 pins the camera at a fixed offset from the target
            if (cameraZone.attributes[8] == 2) {
                if (cameraZone.attributes[9] >= 0) {
                    targetX = cameraTarget.tileX - cameraZone.attributes[9];
                    if (isTwoPlayer()) {
                        fixedX = true;
                    }
                }
                if (cameraZone.attributes[10] >= 0) {
                    targetY = cameraTarget.tileY - cameraZone.attributes[10];
                    fixedY = true;
                }
            }
            if (!fixedX) {
                int baseX;
                int offset;
                if (isTwoPlayer()) {
                    // In two-player mode directions 2, 4 and 6 put the target two-thirds across
                    // and 3, 5 and 7 one-third; a width of 240 gives 160 and 80.
                    int third = Layout.SCREEN_WIDTH / 3;
                    if (cameraTarget.direction != 2 && cameraTarget.direction != 4 && cameraTarget.direction != 6) {
                        if (cameraTarget.direction != 3 && cameraTarget.direction != 5 && cameraTarget.direction != 7) {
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
                    int steps = Layout.SCREEN_WIDTH / Layout.CAMERA_STEP - 1;
                    baseX = cameraTarget.tileX;
                    offset = cameraTarget.hasFlag(1) ? Layout.CAMERA_STEP * steps : Layout.CAMERA_STEP;
                }
                targetX = baseX - offset;
            }
            if (!fixedY) {
                if (isTwoPlayer()) {
                    if (cameraTarget.direction != 0 && cameraTarget.direction != 4 && cameraTarget.direction != 5) {
                        if (cameraTarget.direction != 1 && cameraTarget.direction != 6 && cameraTarget.direction != 7) {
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
            if (cameraZone.attributes[8] == 3) {
                if ((cameraZone.attributes[12] & 1) != 0 && targetX < cameraZone.bounds[0]) {
                    targetX = cameraZone.bounds[0];
                }
                if ((cameraZone.attributes[12] & 4) != 0 && targetX + Layout.SCREEN_WIDTH > cameraZone.bounds[2]) {
                    targetX = cameraZone.bounds[2] - Layout.SCREEN_WIDTH;
                }
                if ((cameraZone.attributes[12] & 2) != 0 && targetY < cameraZone.bounds[1]) {
                    targetY = cameraZone.bounds[1];
                }
                if ((cameraZone.attributes[12] & 8) != 0 && targetY + Layout.SCREEN_HEIGHT > cameraZone.bounds[3]) {
                    targetY = cameraZone.bounds[3] - Layout.SCREEN_HEIGHT;
                }
            }
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > Game.mapWidth - Layout.SCREEN_WIDTH) {
                targetX = Game.mapWidth - Layout.SCREEN_WIDTH;
            }
            // The top is held at 36 and the bottom at mapHeight less SCREEN_HEIGHT plus 72.
            if (targetY < 36) {
                targetY = 36;
            } else if (targetY > Game.mapHeight - (Layout.SCREEN_HEIGHT - 72)) {
                targetY = Game.mapHeight - (Layout.SCREEN_HEIGHT - 72);
            }
            // Jump straight to the target once, then scroll smoothly again
            if (cameraZone.hasFlag(16777216)) {
                setCamera(targetX, targetY);
                cameraX = targetX;
                cameraY = targetY;
                cameraZone.clearFlags(16777216);
                return;
            }
            int accel = Game.scale(Layout.CAMERA_ACCEL, Game.timeScale);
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
                stepX = clampStep(targetX - cameraX, Game.toPixels(cameraSpeedX));
            } else {
                if (cameraTarget.posX == cameraTarget.prevPosX && cameraTarget.posY == cameraTarget.prevPosY
                        && cameraTarget.stateFlags != 196608) {
                    cameraSpeedX = 0;
                } else if (cameraSpeedX < maxSpeedX) {
                    cameraSpeedX += accel;
                }
                stepX = clampStep(targetX - cameraX, Game.toPixels(cameraSpeedX));
                // Vertical speed only grows here while the target height differs; this method
                // never lowers it in single-player mode.
                if (targetY != cameraY && cameraSpeedY < maxSpeedY) {
                    cameraSpeedY += accel;
                }
            }
            int stepY = clampStep(targetY - cameraY, Game.toPixels(cameraSpeedY));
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
        this.timer -= Game.frameTime;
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

    private long timer;
    public static Unit lastTarget;
}
