/**
 * One class covers every kind of unit: kind selects the behaviour, and attributes and counters
 * hold per-kind settings. Units form a list from firstSprite linked by next.
 */
final class Unit implements Layout {
    public static boolean inMenu;
    public static int speedScale;
    public static int stageNumber;
    private int stateFlags;
    private int state;
    public int[] extraData;
    private static boolean frozen;
    private static boolean paused;
    private static boolean hidden;
    private static boolean locked;
    private int facing;
    public static long lastActionTime;
    private static int[][] destPos = new int[100][5];
    private static boolean busy;
    public static boolean ready;
    static int cameraX;
    static int cameraY;
    static Unit currentArea;
    static Unit defaultArea;
    private static Unit focusUnit;
    private static boolean started;
    private static boolean finished;
    private static boolean dirty;
    private static byte[] infoBarTiles;
    private static Dialog currentScene;
    Unit next;
    static Unit firstSprite;
    int kind;
    /**
     * posX and posY carry 8 fractional bits, while tileX, tileY and bounds are whole units, as the
     * << 8 and fromFixed conversions show.
     */
    int posX;
    int posY;
    int prevPosX;
    int prevPosY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    int layer2;
    short[] attributes;
    int[] counters;
    int entityId;
    private int radius;
    private long timer;
    private int idleTicks;
    Animation animation;
    private int behaviorFlags;
    private int rotation = 0;
    public static Unit lastTarget;
    public static Unit selectedUnit;
    static Unit player2;
    public static int pickupCount;
    public static int collected;
    public static int elapsedTicks;
    public static int coins;
    public static int bonusCount;
    public Unit child;
    private Unit carrier;
    private static boolean enabled;
    private static Unit currentEffect;
    private static int[] spriteIds;
    private static int[] spriteOffsets;
    public int[] bounds;
    private int[] lastBounds;
    private int[] hitBox;
    private int enableState = 1;
    /**
     * This is the next free slot in collectedIds, advanced by one per magnet pickup.
     */
    public static short preloadIndex;
    public static short[] collectedIds;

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
                        if (this.animation.currentId == 11) {
                            tryAction(0, 1004, 0);
                            break;
                        }
                        if (this.animation.currentId == 10) {
                            tryAction(0, 1003, 0);
                            break;
                        }
                        if (this.animation.currentId == 1) {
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
                    this.velocityX = GameController.fixedDiv(GameController.fixedMul(Layout.flySpeed, dx), dist);
                    this.velocityY = GameController.fixedDiv(GameController.fixedMul(Layout.flySpeed, dy), dist);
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
                    if (isAnimReady() && this.animation.currentId == this.attributes[14]) {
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
                        u = u.next;
                    }
                    break;
                }
                break;
            case 1:
            case 2:
                updateWalker();
                break;
            case 3:
                switch (this.attributes[8]) {
                    case 1: {
                        // A missing attributes[11] entity falls back to player2, so the zone
                        // always has a target.
                        Unit target = findEntity(this.attributes[11], false);
                        boolean riding = false;
                        if (target != null && target.canRide()) {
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
                            if ((this.attributes[12] & 1) != 0 && GameController.fromFixed(target.posX) < this.bounds[0]
                                    && GameController.fromFixed(target.prevPosX) >= this.bounds[0]) {
                                // Only a crossing made during this step is undone: the target must
                                // have been at or right of bounds[0] before and be left of it now.
                                // Example: bounds[0] = 100, prevPosX at 100 and posX at 97 puts
                                // posX back to 100 << 8. A target that was already left of the
                                // edge is not moved.
                                target.posX = this.bounds[0] << 8;
                            }
                            // Bit 4 does the same for the right edge, bounds[2].
                            if ((this.attributes[12] & 4) != 0 && GameController.fromFixed(target.posX) > this.bounds[2]
                                    && GameController.fromFixed(target.prevPosX) <= this.bounds[2]) {
                                target.posX = this.bounds[2] << 8;
                            }
                            if ((this.attributes[12] & 2) != 0) {
                                final int[] box = isTwoPlayer() ? target.lastBounds : target.bounds;
                                // The vertical test uses posY offset by box[1] - box[3], which is
                                // minus the box height. In two-player mode the target's lastBounds
                                // supply that height instead of its current bounds.
                                if (GameController.fromFixed(target.posY) + box[1] - box[3] < this.bounds[1]
                                        && GameController.fromFixed(target.prevPosY) + box[1] - box[3] >= this.bounds[1]) {
                                    // The shift applies to the whole difference, since << binds
                                    // looser than -. Example: bounds[1] = 50 and a box from 10 to
                                    // 40 give posY = 80 << 8, which puts the offset point exactly
                                    // on the edge.
                                    target.posY = this.bounds[1] - (box[1] - box[3]) << 8;
                                }
                            }
                            // Bit 8 holds posY at bounds[3] when it passes to a larger value
                            // during this step.
                            if ((this.attributes[12] & 8) != 0 && GameController.fromFixed(target.posY) > this.bounds[3]
                                    && GameController.fromFixed(target.prevPosY) <= this.bounds[3]) {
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
                        if (rectsOverlap(this.bounds, focusUnit.bounds)) {
                            // Flag 128 marks the target as inside across steps, so the claim on
                            // currentArea and the check of behaviour 16384 happen once per entry.
                            if (!hasFlag(128)) {
                                currentArea = this;
                                addFlags(128);
                                if (Unit.player2.hasBehavior(16384)) {
                                    addFlags(16777216);
                                }
                            }
                            break;
                        }
                        if (hasFlag(128)) {
                            // currentArea is restored only if this zone still holds it, so leaving
                            // one zone does not undo another zone's later claim.
                            if (currentArea == this) {
                                currentArea = defaultArea;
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
                // currentArea to defaultArea and recycles itself.
                if (firstGone && secondGone) {
                    currentArea = defaultArea;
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
                            // On leaving, behaviour 4 is removed first and refreshState runs
                            // after.
                            Unit.player2.clearBehavior(4);
                            Unit.player2.refreshState();
                        }
                        break;
                    default:
                        break;
                }
                if (triggered) {
                    switch (action) {
                        case 0: {
                            final short eventId = this.attributes[13];
                            final int index = GameController.indexOfEvent(eventId);
                            // A known event is restarted if its state is negative, and otherwise
                            // gets bit 2 in eventFlags. Only an unknown id starts a new event.
                            if (index >= 0) {
                                if (GameController.eventStates[index] < 0) {
                                    GameController.restartEvent(index);
                                    break;
                                }
                                GameController.eventFlags[index] |= 2;
                                break;
                            }
                            GameController.startEvent(eventId);
                            break;
                        }
                        case 1:
                            if (this.attributes[13] != -1) {
                                final Unit other = findEntity(this.attributes[13], false);
                                if (other != null) {
                                    other.activate();
                                }
                                if (other == null) {
                                    break;
                                }
                                other.enableState = 2;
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
                                    other.activate();
                                }
                                if (other != null) {
                                    other.enableState = 2;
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
                                    other.deactivate();
                                }
                            }
                            Unit second;
                            if (this.attributes[14] != -1 && (second = findEntity(this.attributes[14], false)) != null) {
                                second.deactivate();
                            }
                            break;
                        }
                        case 5:
                            // child becomes null if attributes[13] names no entity. controlMode is
                            // switched to 3 either way.
                            Unit.player2.child = findEntity(this.attributes[13], false);
                            GameController.controlMode = 3;
                            break;
                        case 7:
                            // Action 7 does nothing without pickups, yet the trigger is still
                            // destroyed below.
                            if (pickupCount > 0) {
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
                    final int half = GameController.fromFixed(applyPhase(Unit.player2.velocityY)) >> 1;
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
                        GameController.playSound(11);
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
                            GameController.startEvent(this.attributes[10]);
                        else if (this.attributes[11] >= 0)
                            GameController.startCutscene(this.attributes[11]);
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
                    final boolean flag = GameController.intSqrt(adx * adx + ady * ady) < this.radius + Unit.player2.radius;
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
                    // runs out; currentEffect is cleared with it.
                    if (this.animation.currentId != 6 && this.animation.currentId != 25) {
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
                                this.setPosition(this.child.posX - 7500, this.child.bounds[1] + this.rotation + 40 << 8);
                            else
                                this.setPosition(this.child.posX + 7000, this.child.bounds[1] + this.rotation + 40 << 8);
                            break;
                        } else
                            break;
                    } else {
                        this.posX = Unit.player2.posX;
                        this.posY = Unit.player2.bounds[1] << 8;
                        if (this.animation.currentId == 25)
                            this.posY = Unit.player2.posY;
                        if (timerExpired()) {
                            destroy();
                            currentEffect = null;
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
                    if (rectsOverlap(this.hitBox, Unit.player2.bounds)) {
                        // A hit on player2 ends the shot even when behaviours 128 or 256 block the
                        // damage.
                        if (!Unit.player2.hasBehavior(128) && !Unit.player2.hasBehavior(256))
                            Unit.player2.performAction(1, this);
                        this.runAction(-1, 0);
                    } else if (Unit.player2.child != null && rectsOverlap(this.hitBox, Unit.player2.child.bounds)) {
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
                    this.rotation = (this.rotation + this.attributes[7] + 360) % 360;
                    final int cosie = GameController.sin(this.rotation * GameController.fullAngle / 360);
                    final int sinie = GameController.sin(GameController.quarterAngle - this.rotation * GameController.fullAngle / 360);
                    // facing packs the two values as 16-bit halves, with cosie in the high half
                    // and sinie in the low half.
                    this.facing = (cosie & 0xFFFF) << 16 | (sinie & 0xFFFF);
                    final int ax = this.tileX;
                    final int ay = this.tileY;
                    final int aax = this.tileX + this.attributes[8] * (cosie * 12 >> 8) + (cosie * 28 >> 8);
                    final int aay = this.tileY + this.attributes[8] * (sinie * 12 >> 8) + (sinie * 28 >> 8);
                    if (this.hitBox == null)
                        this.hitBox = new int[4];
                    // With flag 4 the hit box covers the whole segment, and a line test against
                    // player2 is also needed. Without it, only an 18-by-18 box around the far end
                    // counts.
                    if (hasFlag(4)) {
                        this.hitBox[0] = ((ax < aax) ? ax : aax);
                        this.hitBox[1] = ((ay < aay) ? ay : aay);
                        this.hitBox[2] = ((ax > aax) ? ax : aax);
                        this.hitBox[3] = ((ay > aay) ? ay : aay);
                    } else {
                        this.hitBox[0] = aax - 9;
                        this.hitBox[1] = aay - 9;
                        this.hitBox[2] = aax + 9;
                        this.hitBox[3] = aay + 9;
                    }
                    // The box test uses player2's lastBounds, while the line test uses its current
                    // bounds.
                    if (rectsOverlap(this.hitBox, Unit.player2.lastBounds)
                            && (!hasFlag(4) || GameController.lineIntersectsRect(ax, ay, aax, aay, Unit.player2.bounds[0], Unit.player2.bounds[1], Unit.player2.bounds[2] - Unit.player2.bounds[0],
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
                        this.timer -= GameController.frameTime;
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
                                this.timer += GameController.frameTime;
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
                                    this.timer += GameController.frameTime;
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
                                    final int ammount = GameController.randomInt(0, 5);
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
                    this.velocityX = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dx), dist);
                    this.velocityY = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dy), dist);
                    if (dist < applyPhase(Layout.magnetSpeed)) {
                        this.stop();
                        this.tryAction(0, 1001, 0);
                        // Each magnet pickup takes the next slot of collectedIds, so the array
                        // needs one slot per such pickup.
                        collectedIds[preloadIndex++] = (short) this.entityId;
                    } else {
                        this.velocityX = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dx), dist);
                        this.velocityY = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dy), dist);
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
                        this.velocityX = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dx), dist);
                        this.velocityY = GameController.fixedDiv(GameController.fixedMul(Layout.magnetSpeed, dy), dist);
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
                        GameController.playSound(19);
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
                        tryStandOn(1);
                        break dispatch;
                    }
                    if (timerExpired()) {
                        this.timer = 1000L;
                        runAction(-1, 0);
                    }
                    break dispatch;
                case 1001:
                case 1004:
                    this.tryStandOn(0);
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
                    if (tryStandOn(0) && timerExpired() && this.attributes[11] == -1) {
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
                    } else if (tryStandOn(0) && this.attributes[11] == -1) {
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
                    tryStandOn(0);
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
                    final int cr = GameController.sin(this.counters[9] * GameController.fullAngle / 360);
                    final int sn = GameController.sin(GameController.quarterAngle - this.counters[9] * GameController.fullAngle / 360);
                    this.tileX = this.counters[6] + (this.attributes[15] * cr >> 8);
                    this.tileY = this.counters[7] - (this.attributes[15] * sn >> 8);
                    // The speed is set to 16 times this step's movement in fixed units, so calls
                    // later in this step see how far the swing moved. It is zeroed again after
                    // tryStandOn, so no velocity is left once the step ends.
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
                    this.tryStandOn(0);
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
                    tryStandOn(0);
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
                    tryStandOn(0);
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
}
