/**
 * posX and posY hold pixel positions with 8 fractional bits (tileX << 8); tileX and tileY are
 * whole pixels, and map cells are 18 pixels. Every sprite is chained by nextUnit from firstSprite,
 * active ones by nextActive from activeHead.
 */
final class Unit implements Layout {

    private static Unit currentHost;
    public static boolean paused;
    public static int frameCount;
    private int stateFlags;
    private int state;
    public int[] animIds;
    private static boolean debugMode3;
    private static boolean dirty;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean grounded;
    private int facing;
    private static int[][] pathCache = new int[100][5];
    public static boolean debugMode2;
    static int cameraX;
    static int cameraY;
    static Unit player;
    static Unit bossActor;
    static int lives;
    private static int[] scratchBounds;
    private static boolean isAi;
    private static Unit guardTarget;
    private static int leftTile;
    private static int phase;
    private static int countC;
    private static int countD;
    private static boolean debugMode;
    private static boolean wallRight;
    private static boolean blockedAhead;
    private static byte[] tileData;
    Unit nextUnit;
    static Unit firstSprite;
    private Unit nextActive;
    private static Unit activeHead;
    int kind;
    int posX;
    int posY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    short[] attributes;
    private long timer;
    Animation animation;
    private Controller controller;
    public static Unit lastTarget;
    public static Unit cursorUnit;
    private static Unit focusSprite;
    static Unit player2;
    public static int speedScale;
    public static int coins;
    public static int frameWidth;
    public static int canRescue;
    public Unit child;
    private Unit carrier;
    private static Unit controllingEntity;
    private static boolean finalLap;
    public int[] bounds;
    private int[] lastBounds;
    private int[] attackBox;
    private int[] bounds2;
    public static short fallSpeed;

    // Lets the player stand on this unit; returns true while the player rides it.
    private boolean carryPlayer(int mode) {
        int[] box = new int[4];
        int step = GameController.fixedToInt(GameController.fixedMul(velocityY, GameController.timeScale));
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
            } else if (player2.velocityY >= 0 && GameController.fixedToInt(player2.prevPosY) <= bounds[1]) {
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
            player2.posX += GameController.fixedMul(velocityX, GameController.timeScale);
            player2.posY += GameController.fixedMul(velocityY, GameController.timeScale);
            player2.tileY = GameController.fixedToInt(player2.tileY);
        } else if (player2.carrier == this && state >= 1016 && (player2.stateFlags != 131072 || player2.state != 100 && player2.state != 101)) {
            player2.tileY = box[1];
            player2.posY = player2.tileY << 8;
            player2.posX += GameController.fixedMul(velocityX, GameController.timeScale);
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

                        moveTowardTarget(dropoff.posX, dropoff.posY, speed, GameController.fixedMul(speed, GameController.timeScale), animation.animId, dropoff);
                    } else {
                        int speed;
                        if ((speed = target.attributes[8] << 8) <= 0) {
                            speed = Layout.defaultSpeed;
                        }

                        moveTowardTarget(target.posX, target.posY, speed, GameController.fixedMul(speed, GameController.timeScale), animation.animId, target);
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
                if (player2.carrier == null && (player2.animation.animId == 54 || player2.animation.animId == 55 || player2.animation.animId == 56) && player2.animation.frames.boxIndex(player2.animation.animId, player2.animation.frame) >= 0) {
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
            velocityX = GameController.fixedDiv(dx, GameController.timeScale);
            setSpeedY(GameController.fixedDiv(dy, GameController.timeScale));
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
        int angle = GameController.angleOf(dx, dy);
        int speedBase = speed;
        velocityX = GameController.fixedMul(speedBase, GameController.cos(angle));
        // cos(quarterTurn - angle) is the sine of angle, giving the y component.
        setSpeedY(GameController.fixedMul(speedBase, GameController.cos(GameController.quarterTurn - angle)));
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
            int landY = sy == ty ? ty : GameController.fixedDiv(GameController.fixedMul(playerX - sx, ty - sy), tx - sx) + sy;
            // Snaps only when the line lies less than twice this frame's vertical step below the
            // player's top edge, so one frame's fall cannot carry the player past it.
            if (landY - (player2.bounds[1] << 8) < GameController.fixedMul(player2.velocityY, GameController.timeScale) << 1) {
                player2.posY = landY;
                if (attributes[7] == 0) {
                    player2.tryAction(196608, 0, 0);
                } else {
                    player2.tryAction(196608, 0x1a, 0);
                    int speed = GameController.fixedMul(Math.abs(posY - child.posY), Layout.climbSpeed);
                    // Vertical speed is climbSpeed scaled by the slope |dy| / |dx|, so the player
                    // follows the line while moving sideways at climbSpeed.
                    player2.velocityY = GameController.fixedDiv(speed, Math.abs(posX - child.posX));
                    // The sign of the slope picks the slide direction. When the x and y offsets to
                    // the linked end have opposite signs, the line runs down to the left, so the
                    // player slides left. Otherwise it slides right.
                    if (GameController.fixedMul(posX - child.posX, posY - child.posY) < 0) {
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
                    GameController.notifyZoneEntered();
                }

                player2.stop();
                if (player2.stateFlags == 393216) {
                    player2.moveTo(393216, 0);
                    player2.emitEvent(2, player2.facing, 0);
                } else {
                    player2.tryAction(65536, 0, 0);
                }

                // The move to the target waits until fadeState is 1.
                if (GameController.fadeState == 1) {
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
                    GameController.startTransition(10);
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
                    if (addTimer(GameController.deltaMillis) >= attributes[15]) {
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

                    if (addTimer(GameController.deltaMillis) >= delay) {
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
            GameController.playSoundAt(target.tileX, target.tileY - 13, soundId);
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
                int offset = GameController.fixedToInt(GameController.fixedMul(player2.velocityY, GameController.timeScale)) >> 1;
                box[0] = player2.bounds[0];
                box[1] = player2.bounds[1] + offset;
                box[2] = player2.bounds[2];
                box[3] = player2.bounds[3] + offset;
                // Only a player falling onto the top from above, with center x strictly inside, is
                // caught and placed one pixel below the top edge.
                if (rectsOverlap(bounds, box) && player2.velocityY > 0 && player2.tileX > bounds[0] && player2.tileX < bounds[2] && GameController.fixedToInt(player2.prevPosY) <= bounds[1]) {
                    tryMove(-1, 0);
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
                    GameController.playEffect(19);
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
        updateCollisions();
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
                    timer = GameController.randomRange(500, 1000);
                }

                tryAssist(player2);
                break;
            case 1004:
                applyDirectionForce(Layout.dashSpeed, facing);
                if (isAnimReady()) {
                    moveTo(393216, 1000);
                    timer = GameController.randomRange(500, 1000);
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
        if (tileX >= 0 && tileX < GameController.mapWidth) {
            if (tileY >= 0 && tileY < GameController.mapHeight) {
                int mapIndex;
                return (mapIndex = Animation.tileAt(0, tileX, tileY)) == 255 ? 0 : GameController.tileCosts[mapIndex];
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

}
