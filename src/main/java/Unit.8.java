final class Unit
implements Layout {
    private static int attackDelay;
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private int stateFlags;
    private int state;
    private static boolean dirty;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean attacking;
    private static boolean dashing;
    private static boolean burning;
    private int facing;
    public static long lastActionTime;
    // Ring buffer of the second player's recent position, pose and facing.
    private static int[][] pathCache;
    private static int heightOffset;
    private static boolean inMenu;
    private static int[] levelLimits;
    private int cooldown3;
    private boolean hasRival = false;
    private static int[] damageTable;
    public static boolean debugMode2;
    private static int[] frameTable;
    static Unit player;
    static Unit bossActor;
    static int score;
    private static int[] scratchBounds;
    private static boolean isAi;
    private static Unit guardTarget;
    private static int phase;
    private static int leftThreat;
    private static int rightThreat;
    private static boolean debugMode;
    private static byte[] tileData;
    static Unit firstSprite;
    private Unit owner;
    int kind;
    int posX;
    int posY;
    int tileX;
    private int velocityX;
    int layer2;
    short[] attributes;
    int[] counters;
    private int cooldown;
    private long timer;
    private int idleTicks;
    int attackTimer;
    Animation animation;
    private BitmapFont animator;
    private int cooldown2 = 0;
    public static Unit cursorUnit;
    static Unit player2;
    public static int speedScale;
    public static int elapsedTicks;
    private Unit carrier;
    private static Unit controllingEntity;
    public int[] bounds;
    private int[] lastBounds;
    private int[] attackBox;
    public static short fallSpeed;
    public static short[] cardCosts;
    public static short[] cardIds;

    static {
        // 100 entries of 5 ints, matching the wrap limit and the fields written in recordHistory.
        pathCache = new int[100][5];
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
        if (this.hasFlag(1) && this.posX < (Unit.player2.carrier.bounds[0] << 8) + GameController.scaled(distanceLimit, GameController.zoom) || !this.hasFlag(1) && this.posX > (Unit.player2.carrier.bounds[2] << 8) - GameController.scaled(distanceLimit, GameController.zoom)) {
            return true;
        }
        return false;
    }

    private static int historyX(int index) {
        return pathCache[0][0];
    }

    private static int historyY(int index) {
        return pathCache[0][1];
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
            GameController.nextState = 2;
        } else if (System.currentTimeMillis() - lastActionTime > 2000L) {
            GameController.showWarning();
        } else {
            GameController.setMode(1);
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
        boolean bl = Unit.player2.stateFlags == 65536 && Unit.player2.state != 8 && this.animation.actionId != 60 && this.animation.actionId != 12 && this.animation.actionId != 13 && this.animation.actionId != 14 && (this.phase == 2 || this.phase == 1 || this.isBlockingType(this.phase) || Unit.player2.carrier != null && this.posX > Unit.player2.carrier.bounds[0] << 8 && this.posX < Unit.player2.carrier.bounds[2] << 8);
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
        pathCache[heightOffset][2] = player2.animation.actionId;
        pathCache[heightOffset][3] = player2.animation.variant;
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
                switch (unit.animation.actionId) {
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
                GameController.playSound(19);
                guardTarget.tryAction(0, guardTarget.state == 1001 ? 1002 : 1005, 0);
            } else if (unit.attackBox[0] != unit.attackBox[2] && Unit.rectsOverlap(this.bounds, unit.attackBox) && unit.attackBox[2] - unit.attackBox[0] > 1) {
                if (this.kind == 6 && this.state == 1038 && this.isOnSameSide(Unit.player2)) {
                    return false;
                }
                if (unit.kind == 1 && unit.animation.actionId == this.adjustForStep(103, unit.facing)) {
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
                    GameController.playSound(19);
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
                            if (unit.animation.actionId != unit.adjustForStep(35, unit.facing) && !bl5) {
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
                        } else if (unit.animation.actionId == 32) {
                            this.tryAction(0, 1006, 0);
                        } else {
                            this.tryAction(0, 1005, 0);
                        }
                    } else if (this.kind == 61) {
                        if (unit.animation.actionId != unit.adjustForStep(35, unit.facing) && !bl5) {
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
     * happens while GameController.frozen is set or the target is in state 54.
     */
    private boolean tryAssist(Unit unit) {
        if (unit != null && !GameController.frozen && unit.state != 54) {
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
                    GameController.playSound(12);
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
                GameController.lastRange = this.attackTimer;
                if (this.attackTimer == 0) {
                    this.attackTimer = 128;
                    GameController.lastRange = 128;
                }
                this.addBehavior(128);
                GameController.setMode(6);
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
                    GameController.playSound(12);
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
                if (this.hasBehavior(128) || this.hasBehavior(256) || this.animation.actionId == 41 || this.animation.actionId == 42 || this.animation.actionId == 43) {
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
            n2 = this.animation.actionId;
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
            if (this.moveTowardTarget(unit2.posX, unit2.posY, n, GameController.scaled(n, GameController.zoom), n2, unit2)) {
                return;
            }
        } else {
            this.moveTowardTarget(this.counters[4], this.counters[5], n, GameController.scaled(n, GameController.zoom), n2, unit2);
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
            n2 = n = this.animation.actionId;
        } else if (this.kind == 41) {
            target = this.attributes[13];
            n2 = n = this.animation.actionId;
        } else if (this.kind == 29) {
            target = this.attributes[7];
            n2 = n = this.animation.actionId;
        } else if (this.kind == 61) {
            target = this.attributes[15];
            n2 = n = this.animation.actionId;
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
            if (this.moveTowardTarget(unit2.posX, unit2.posY, n3, GameController.scaled(n3, GameController.zoom), n, unit2)) {
                this.setAnimation(n2, 0);
                this.timer = unit2.attributes[7];
                this.counters[3] = 1;
            }
        } else if (this.counters[3] == 1) {
            this.timer -= (long)GameController.frameTicks;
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
}
