final class Unit implements Layout {
    private static int[] codePairs = {1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
    public static boolean paused;
    public static int tickCount;
    public static int frameCount;
    private int state;
    public int[] animIds;
    private static boolean blocked;
    private static boolean hidden;
    private static boolean accelHeld;
    private static boolean dirty2;
    private static boolean active;
    private int facing;
    private static int[][] pathCache = new int[100][5];
    private static int[] startFrames;
    private static Unit focusedActor;
    private static Unit frontRival;
    public static boolean debugMode2;
    static int cameraX;
    static Unit player;
    static Unit reserveUnit;
    private static Unit cachedTarget;
    static int score;
    static int lives;
    private static Unit guardTarget;
    private static byte[] tileData;
    private static int[] buffA;
    private static int[] buffB;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    private static int lastIndex;
    private static Dialog currentScene;
    Unit nextUnit2;
    private Unit prevActive;
    static Unit firstSprite;
    int kind;
    int posX;
    int posY;
    int prevPosX;
    int prevPosY;
    int tileX;
    int tileY;
    private int velocityX;
    private int velocityY;
    int layer2;
    private int layer;
    int attribute;
    short[] attributes;
    int[] counters;
    int teamId;
    private long timer;
    Animation animation;
    private BitmapFont animator;
    private int cooldown2 = 0;
    public static Unit lastTarget;
    public static Unit cursorUnit;
    static Unit player2;
    public static int speedScale;
    public static int coins;
    public static int blueScore;
    public static int canRescue;
    public static int blueKills;
    public Unit child;
    private static Unit controllingEntity;
    private static Unit followerUnit;
    private static Unit activeCommander;
    private static int[] spriteIds;
    public int[] bounds;
    private int[] lastBounds;
    private int[] attackBox;
    private int[] bounds2;
    private boolean alive = true;
    public static short fallSpeed;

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
                    // A side is required, and only a heavy player can take this unit as its child.
                    if (side >= 0 && player2.isHeavyUnit()) {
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
                // Summing left and right and shifting by 4 gives the center shifted by 3. For
                // example, left 96 and right 128 give 224 >> 4 = 14.
                if (tileAt(this.bounds[0] + this.bounds[2] >> 4, this.bounds[1] + this.bounds[3] >> 4) == 5) return;
                // The unit stays in 1004 while either probe reads tile 5. Otherwise it stops,
                // returns to 1000 and clears the player's behavior 2.
                if (tileAt((this.bounds[0] + 18) / 18, (this.bounds[1] - 36) / 18) == 5) return;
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
                    int previousDistance = Unit.distanceEstimate(centerX - (targetX + Game.fromFixed(target.prevPosX - target.posX)), centerY - (targetY + Game.fromFixed(target.prevPosY - target.posY)));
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
                        Game.triggerEvent(17);
                        // The delivered target enters state 1005 with its sequence raised by 27.
                        // State 1005 raises it by 5 more when it moves on to 1002.
                        target.state = 1005;
                        target.setAnimation(target.animation.sequence + 32 - 5, 2);
                        self.addFlags(32);
                        Game.refreshState();
                    }
                    // Behavior 1024 makes the sequence step and the light-unit mark happen once on
                    // entering range. Lines 216 to 223 undo them once on leaving.
                    if (!self.hasBehavior(1024)) {
                        if (self.animation.sequence != 1) {
                            self.setAnimation(self.animation.sequence + 1, 0);
                        }
                        self.addBehavior(1024);
                        if (target.isLightUnit()) {
                            target.addBehavior(131072);
                        }
                    }
                    return;
                }
                if (!self.hasBehavior(1024)) return;
                if (self.animation.sequence != 1) {
                    self.setAnimation(self.animation.sequence - 1, 0);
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
                this.setAnimation(this.animation.sequence + 36 - 31, 0);
                return;
            }
            case 1003: {
                if (this.velocityX != 0 || this.velocityY != 0) {
                    this.posX += Game.scale(this.velocityX, Game.timeStep);
                    this.posY += Game.scale(this.velocityY, Game.timeStep);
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
                if (this.bounds2 != null && (this.posY + Game.scale(this.velocityY, Game.timeStep) > this.bounds2[3] << 8 || this.posY + Game.scale(this.velocityY, Game.timeStep) < this.bounds2[1] << 8 || this.posX + Game.scale(this.velocityX, Game.timeStep) > this.bounds2[2] << 8 || this.posX + Game.scale(this.velocityX, Game.timeStep) < this.bounds2[0] << 8)) {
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
                    other = other.nextUnit2;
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
                if (tileAt(this.bounds[0] + this.bounds[2] >> 4, this.bounds[1] + this.bounds[3] >> 4) == 5) {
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
        if (Game.playMode == 1) {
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
        if (current.nextUnit2 != null && (current.layer > current.nextUnit2.layer || current.layer == current.nextUnit2.layer && current.teamId > current.nextUnit2.teamId)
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
        data[1] = Game.nextDataId++;
        data[6] = (short) spriteSize;
        data[2] = (short) x;
        data[3] = (short) y;
        data[4] = 20480;
        // the last slot keeps the record's index in the data table
        data[data.length - 1] = (short) Game.dataCount;
        // The table index is taken before the count is raised, so it matches the slot stored
        // above.
        Game.dataTable[Game.dataCount++] = data;
        Game.dataById.put(new Integer(data[1]), data);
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
                spawned.isNearView(LevelData.tablesByIndex[3], 0);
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
            Game.frameSets[5].readFrameRect(19, 0, this.lastBounds, 0);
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
            if (this.animation == null || this.animation.sequence == -1) {
                return;
            }
            if (this.attackBox == null) {
                this.attackBox = new int[4];
            }
            int sequence = this.animation.sequence;
            int frame = this.animation.frame;
            if ((this.animator.flags & 0x8000) != 0x0) {
                this.animator.readCellTransform(sequence, frame, 0, this.bounds, this.attribute);
                this.animator.readCellTransform(sequence, frame, 1, this.attackBox, this.attribute);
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
            this.tileX = Game.fromFixed(this.posX);
            this.tileY = Game.fromFixed(this.posY);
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

}
