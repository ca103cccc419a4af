import javax.microedition.lcdui.Graphics;

final class Unit implements Layout {

    private static int[] codePairs;
    private static int[] altTransitionTable;

    static {
        codePairs = new int[]{1, 101, 2, 101, 36, 101, 6, 98, 21, 100, 25, 103, 30, 97, 11, 97, 54, 99, 39, 40, 52, 41, 43, 98, 33, 102};
        altTransitionTable = new int[]{1, 101, 2, 100, 8, 102, 11, 102, 3, 150, 29, 50, 27, 102, 35, 150, 38, 150, 41, 102};
    }

    public static boolean paused;

    public static int tickCount;

    public static int frameCount;

    private int state;

    public int[] animIds;

    private static boolean dirty;

    private static boolean hidden;

    private static boolean active;

    private static boolean locked;

    private static boolean cleared;

    private static boolean ducking;

    private static boolean hidden2;

    private int facing;

    private static int[][] pathCache = new int[100][5];

    private static int[] startFrames;

    private static int[] frameMap;

    private static Unit focusedActor;

    private static int[] damageTable;

    public static boolean debugMode2;

    private static int[] frameTable;

    static int cameraX;

    static int cameraY;

    static Unit player;

    static Unit bossActor;

    private static boolean wallLeft;

    private static boolean wallRight;

    private static boolean blockedAhead;

    private static byte[] tileData;

    Unit nextUnit;

    static Unit firstSprite;

    private Unit owner;

    int kind;

    int posX;

    int posY;

    int tileX;

    int tileY;

    int layer2;

    int attribute;

    private int layer;

    short[] attributes;

    int[] counters;

    private int cooldown;

    int teamId;

    private int offsetX;

    private int offsetY;

    private long timer;

    Animation animation;

    private BitmapFont animator;

    private int behaviorFlags;

    private int cooldown2 = 0;

    public static Unit lastTarget;

    public static Unit cursorUnit;

    private static Unit focusSprite;

    static Unit player2;

    public static int speedScale;

    public Unit child;

    private static Unit activeCommander;

    private static int[] angleTable;

    public int[] bounds;

    private int[] attackBox;

    private int[] bounds2;

    private static int[] baseBox;

    private int speedFactor = 1;

    public static short[] cardIds;

    static void updateAll(final boolean visible) {
        // Nothing updates while the controller is stopped.
        if (GameController.stopped) {
            return;
        }
        boolean render = false;
        // The work is spread over four phases. Phase 2 releases units that have left the view, and
        // phase 0 spawns unitData entries that have come into it. Phases 1 and 3 do nothing unless
        // visible is set. When visible is set, the release pass is skipped and the spawn pass
        // always runs.
        final int n = GameController.phase % 4;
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
                        n2 = Layout.halfScreenWidth;
                        n3 = 72;
                        break;
                    }
                    case 30: {
                        n2 = Layout.screenWidth * 2;
                        n3 = Layout.screenHeight;
                        break;
                    }
                    case 54: {
                        n3 = Layout.halfScreenHeight;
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
            for (int i = 0; i < GameController.unitCount; ++i) {
                final short[] array = GameController.unitData[i];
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
                                    final Unit unit2 = (Unit)GameController.unitsById.get(new Integer(array[1]));
                                    if (unit2 != null && unit2.bounds2 != null) {
                                        render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit2.bounds2);
                                        break;
                                    }
                                }
                                render = isVisible(n6, n7, Layout.halfScreenWidth, 72);
                                break;
                            }
                            case 29:
                            case 27:
                            case 18: {
                                final Unit unit3 = (Unit)GameController.unitsById.get(new Integer(array[1]));
                                if (unit3 != null && unit3.bounds2 != null) {
                                    render = pointInRect(Unit.player2.tileX, Unit.player2.tileY, unit3.bounds2);
                                    break;
                                }
                                render = isVisible(n6, n7, -72, -90);
                                break;
                            }
                            case 48: {
                                render = isVisible(n6, n7, Layout.halfScreenWidth, -90);
                                break;
                            }
                            case 31: {
                                render = isVisible(n6, n7, Layout.screenWidth >> 1, Layout.screenHeight >> 1);
                                break;
                            }
                            case 54: {
                                render = isVisible(n6, n7, -72, Layout.halfScreenHeight);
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
                        final Unit unit4 = (Unit)GameController.unitsById.get(new Integer(array[1]));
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
        return n >= Unit.cameraX - (Layout.halfScreenWidth + n3) && n <= Unit.cameraX + (Layout.screenWidth + Layout.halfScreenWidth + n3) && n2 >= Unit.cameraY - (Layout.halfScreenHeight + n4) && n2 <= Unit.cameraY + (Layout.screenHeight + Layout.halfScreenHeight + n4);
    }

    /**
     * Kinds 1, 2 and 44, and the boss when it is kind 3, are never released. For other units the
     * spawned bit is cleared before unlinking, so updateAll may create them again.
     */
    private void release() {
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
        GameController.unitsById.put(new Integer(attributes[1]), this);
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
            animIndexOf = GameController.animIndexOf(attributes);
        }
        if (animIndexOf != -1) {
            this.animator = GameController.animatorTable[animIndexOf];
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
        this.tileX = GameController.toTile(this.posX);
        this.tileY = GameController.toTile(this.posY);
        if (this.animation != null) {
            final Animation animation = this.animation;
            animation.originX = this.tileX - Unit.cameraX;
            animation.originY = this.tileY - Unit.cameraY;
        }
    }

    /**
     * Per-kind setup. The defaults are set first so that cases can override them: cooldown2 from
     * the mission's start frame, a zero offset, and layer2 101 when flag 4 is set. updateBox and
     * updateCollisionRegion come last because they depend on the animation chosen in the switch.
     */
    private void runTypeLogic() {
        this.cooldown2 = Unit.startFrames[GameController.currentMission];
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
                isNearView(Tables.tablesByIndex[21], 1);
                this.layer2 = 82;
                if (this.attributes[9] != -1) {
                    this.tryAction(0, 1005, 0);
                    break;
                }
                break;
            }
            case 54: {
                this.setAnimation(this.attributes[6], 0);
                isNearView(Tables.tablesByIndex[39], 1);
                break;
            }
            case 6: {
                if (!this.hasFlag(4)) {
                    this.setAnimation(Unit.frameMap[this.attributes[11]], 2);
                    isNearView(Tables.tablesByIndex[2], 1);
                }
                else {
                    isNearView(Tables.tablesByIndex[2], 0);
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
                isNearView(Tables.tablesByIndex[19], 1);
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
                    isNearView(Tables.tablesByIndex[44], 1);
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
                isNearView(Tables.tablesByIndex[30], 1);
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
                    isNearView(Tables.tablesByIndex[31], 1);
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
                isNearView(Tables.tablesByIndex[27], 0);
                this.setOffset(72, 144);
                // Only one commander is ever created; later kind 36 units leave the existing one
                // in place.
                if (Unit.activeCommander == null) {
                    (Unit.activeCommander = createSprite(15, 25, Unit.player2.tileX, Unit.player2.tileX, 0, 0)).addFlags(this.attribute);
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
                isNearView(Tables.tablesByIndex[34], 0);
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
                isNearView(Tables.tablesByIndex[28], 0);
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
                isNearView(Tables.tablesByIndex[16], 0);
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
                isNearView(Tables.tablesByIndex[32], 1);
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
                isNearView(Tables.tablesByIndex[43], 1);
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
                isNearView(Tables.tablesByIndex[29], 0);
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
                    this.counters[1] = GameController.scaleBy(this.attributes[14], GameController.rotationScale) / 10;
                }
                // n5 counts the positive entries in attributes[8..11]. At least one must be
                // positive, because n5 is a divisor below.
                int n5 = 0;
                for (int l = 0; l < 4; ++l) {
                    if (this.attributes[l + 8] > 0) {
                        ++n5;
                    }
                }
                // For example, ringLength 360, two entries and angle 90 give (180 << 1) * 90 / 360
                // = 90.
                this.counters[2] = (GameController.ringLength / n5 << 1) * GameController.angle / 360;
                break;
            }
            case 33: {
                this.setAnimation(this.attributes[6], 0);
                isNearView(Tables.tablesByIndex[24], 1);
                this.timer = this.attributes[7];
                break;
            }
            case 16: {
                this.setAnimation(this.attributes[6], 2);
                isNearView(Tables.tablesByIndex[8], 1);
                break;
            }
            case 58: {
                this.setAnimation(this.attributes[6], 0);
                isNearView(Tables.tablesByIndex[42], 1);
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
                isNearView(Tables.tablesByIndex[18], 1);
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
                isNearView(Tables.tablesByIndex[11], 1);
                this.cooldown2 = 1;
                break;
            }
            case 10: {
                isNearView(Tables.tablesByIndex[3], 0);
                if (this.attributes[6] == 0) {
                    this.tryAction(0, 1007, 0);
                }
                this.setAnimation(this.attributes[6], 0);
                break;
            }
            case 9: {
                isNearView(Tables.tablesByIndex[4], 0);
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
                unit.animation.setSequence(29, 1);
                final int stepCount = unit.animation.getStepCount();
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
                isNearView(Tables.tablesByIndex[1], 0);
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
                isNearView(Tables.tablesByIndex[1], 0);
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
                isNearView(Tables.tablesByIndex[13], 1);
                break;
            }
            case 31: {
                this.setAnimation(this.attributes[6], 0);
                isNearView(Tables.tablesByIndex[22], 1);
                break;
            }
            case 50: {
                this.setAnimation(this.attributes[6], 0);
                isNearView(Tables.tablesByIndex[38], 1);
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
        return GameController.scaleBy(n, GameController.timeScale);
    }

    private void stopAnimation() {
        // Kinds 61 and 6 also drop their cooldown when the animation restarts.
        if (this.kind == 61 || this.kind == 6) {
            this.cooldown = 0;
        }
        this.animation.restart();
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
        GameController.graphics.setColor(n5);
        GameController.drawRect(GameController.graphics, n - Unit.cameraX - 1, n2 - Unit.cameraY - 1, n3 - Unit.cameraX - 1, n4 - Unit.cameraY - 1);
        GameController.graphics.setColor(n6);
        GameController.drawRect(GameController.graphics, n - Unit.cameraX, n2 - Unit.cameraY, n3 - Unit.cameraX, n4 - Unit.cameraY);
        GameController.graphics.setColor(n7);
        GameController.drawRect(GameController.graphics, n - Unit.cameraX + 1, n2 - Unit.cameraY + 1, n3 - Unit.cameraX + 1, n4 - Unit.cameraY + 1);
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
}
