import java.io.File;
import java.io.IOException;

/**
 * Writes the level packs: "/9" (unit records and blocks of every level entry) and "/10".."/16"
 * (one plain map each). Levels pick their "/9" entry by GameController.levelEntryIds (records there, blocks
 * in the next entry) and their map pack by GameController.levelMapPaths; entry 8 (shared scripts) and
 * entry 9 stay empty.
 */
final class LevelGen {

    /**
     * "/9" entries holding unit records; the entry after each holds its blocks. Levels by entry
     * (GameController.levelEntryIds): 0: 1; 2: 2; 4: 15; 6: 17; 10: 4, 9; 12: 5, 10, 11, 14; 14: 6, 7, 13;
     * 16: 0, 3, 8, 12, 16, 18.
     */
    static final int[] LEVEL_ENTRIES = {0, 2, 4, 6, 10, 12, 14, 16};

    /** Record entry of the boss level (level 18 uses entry 16; levels 0, 3, 8, 12 and 16 share it). */
    static final int BOSS_ENTRY = 16;

    /** Map size in 18-pixel cells: 1080 x 324 pixels, more than the 240 x 284 the camera clamps need. */
    static final int MAP_W = 60;
    static final int MAP_H = 18;

    /** Tile index of the floor and walls (solid through the "/1" tile tables); 255 is an empty cell. */
    static final int SOLID = 0;
    static final int EMPTY = 255;

    /** Feet height of a unit standing on the floor (top of the two floor rows). */
    static final int FLOOR = (MAP_H - 2) * 18;

    /** Event id of the block that ends the level (op 108); exit triggers start it. */
    static final int EXIT_EVENT = 1;

    /** Unit ids. */
    static final int PLAYER = 1, PARTNER = 2, COINS = 10, BONUS = 11, ENEMY = 12, CHECKPOINT = 13,
            EXIT = 14, BOSS = 20, ARENA = 21;

    static void writeAll(File dir) throws IOException {
        byte[][] entries = new byte[18][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[0];
        }
        for (int i = 0; i < LEVEL_ENTRIES.length; i++) {
            int e = LEVEL_ENTRIES[i];
            entries[e] = records(e == BOSS_ENTRY);
            entries[e + 1] = blocks();
        }
        PackGen.writePack(dir, "9", entries);
        byte[][] map = map();
        for (int pack = 10; pack <= 16; pack++) {
            PackGen.writePack(dir, String.valueOf(pack), map);
        }
    }

    /**
     * Map pack entries for layer 0 (the only layer, GameController.levelLayerMasks = 1): header (s16
     * width, s16 height in cells), tile bytes row-major, per-cell flag bytes, and the tile type of
     * each tile value, read as mapHeader (2 = solid). The layout lives only here.
     */
    static byte[][] map() {
        PackGen.Out header = new PackGen.Out();
        header.u16(MAP_W);
        header.u16(MAP_H);
        byte[] tiles = new byte[MAP_W * MAP_H];
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                // two floor rows at the bottom, a full-height wall in the first and last column
                boolean solid = y >= MAP_H - 2 || x == 0 || x == MAP_W - 1;
                tiles[y * MAP_W + x] = (byte) (solid ? SOLID : EMPTY);
            }
        }
        byte[] types = new byte[256];
        types[SOLID] = 2;
        return new byte[][]{header.toBytes(), tiles, new byte[MAP_W * MAP_H], types};
    }

    /**
     * Unit records of one level entry: u8 count then count s16 fields each (GameController.8
     * loadLevel). Fields 0-6 are kind, id, x, y (feet), flags, behaviour flags, initial animation;
     * the rest is read per kind (Unit.3 runTypeLogic, Unit.5 updateStep, Unit.13 updateBox).
     */
    static byte[] records(boolean boss) {
        PackGen.Out out = new PackGen.Out();
        short[] r;

        // Player hero, kind 2: becomes cursorUnit and is controlled first (no flag 4: starts in
        // state 0). Sprite 2, animations 0 and 29.
        r = record(2, PLAYER, 60, FLOOR, 0);
        writeRecord(out, r);

        // Partner hero, kind 1: a nonzero animation makes it lastTarget, following in state 200.
        // Sprite 1, animation 1.
        r = record(1, PARTNER, 36, FLOOR, 1);
        writeRecord(out, r);

        // Coins, kind 16: expanded into a grid by buildSpriteTable, [7] columns, [8] rows, [9] x
        // step per column ([10]-[12] other steps 0). Sprite 7, animation 0.
        r = record(16, COINS, 180, FLOOR - 20, 0);
        r[7] = 5;
        r[8] = 1;
        r[9] = 24;
        writeRecord(out, r);

        // Bonus, kind 10 with animation 41: picked up on touch, three of them give a life. Sprite 5.
        r = record(10, BONUS, 330, FLOOR, 41);
        writeRecord(out, r);

        // Enemy, kind 6 (walks, attacks, is hit and falls): [7]/[8] patrol limits left and right
        // of x, [11] variant 0 (animation frameMap[0]), [13] 0 drops nothing. Sprite 3.
        r = record(6, ENEMY, 460, FLOOR, 0);
        r[7] = -60;
        r[8] = 60;
        writeRecord(out, r);

        // Checkpoint, kind 44: box [7],[8],[9],[10] around its feet; [11]/[12] 0 save its own
        // position. Sprite 5, animation 20.
        r = record(44, CHECKPOINT, 600, FLOOR, 20);
        r[7] = -16;
        r[8] = -64;
        r[9] = 32;
        r[10] = 64;
        writeRecord(out, r);

        if (!boss) {
            // Exit, kind 4: box x, y, [6] wide, [7] high; condition [8] 0 = unit [11] (the player)
            // inside, action [9] 0 = start event [13].
            r = record(4, EXIT, 1000, 100, 0);
            r[6] = 62;
            r[7] = FLOOR + 36 - 100;
            r[11] = PLAYER;
            r[13] = EXIT_EVENT;
            writeRecord(out, r);
        } else {
            // Boss, kind 6 variant 8 (wider reach), guarding the end of the map. Sprite 3.
            r = record(6, BOSS, 900, FLOOR, 0);
            r[7] = -100;
            r[8] = 100;
            r[11] = 8;
            writeRecord(out, r);

            // Arena, kind 3 camera zone: box x, y, [6] wide, [7] high; [8] 3 keeps the view
            // inside on the sides in [12] (1 left, 4 right); it removes itself once unit [13] (the
            // boss) is gone ([14] -1 = no second unit).
            r = record(3, ARENA, 780, 36, 0);
            r[6] = 282;
            r[7] = FLOOR;
            r[8] = 3;
            r[12] = 5;
            r[13] = BOSS;
            r[14] = -1;
            writeRecord(out, r);

            // Exit, kind 4: condition [8] 1 = unit [11] (the boss) gone, action [9] 0 = start
            // event [13]. Its box spans the arena so it is awake there.
            r = record(4, EXIT, 780, 100, 0);
            r[6] = 282;
            r[7] = FLOOR + 36 - 100;
            r[8] = 1;
            r[11] = BOSS;
            r[13] = EXIT_EVENT;
            writeRecord(out, r);
        }
        return out.toBytes();
    }

    /** A 20-field unit record with the common fields set and flags 0. */
    static short[] record(int kind, int id, int x, int y, int anim) {
        short[] r = new short[20];
        r[0] = (short) kind;
        r[1] = (short) id;
        r[2] = (short) x;
        r[3] = (short) y;
        r[6] = (short) anim;
        return r;
    }

    /**
     * Blocks of a level (GameController.3 parseBlocks): u8 count; per block s16 event id, u8 track
     * count, 2 unused bytes; per track u8 type (1 camera), 1 unused byte, s16 key count; per key s16
     * frame, u8 op count, ops (u8 opcode and operands).
     */
    static byte[] blocks() {
        PackGen.Out out = new PackGen.Out();
        out.u8(2);

        // Block 0, started with the level: speech bubble with level text 0 (text id 117), and the
        // camera panning right and back over 60 frames. Cinematic levels share their entries with
        // playable ones, so this block does not end the level.
        out.u16(0);
        out.u8(1);
        out.u16(0);
        out.u8(1);
        out.u8(0);
        out.u16(3);
        out.u16(0);
        out.u8(2);
        cameraTo(out, 0, 36);
        out.u8(109);
        out.u16(0);
        out.u16(30);
        out.u8(1);
        cameraTo(out, 120, 36);
        out.u16(60);
        out.u8(1);
        cameraTo(out, 0, 36);

        // Block EXIT_EVENT, started by the exit trigger: op 108 completes the level.
        out.u16(EXIT_EVENT);
        out.u8(1);
        out.u16(0);
        out.u8(1);
        out.u8(0);
        out.u16(1);
        out.u16(0);
        out.u8(1);
        out.u8(108);
        return out.toBytes();
    }

    /** Op 11: camera (or unit) to x, y at this key's frame. */
    static void cameraTo(PackGen.Out out, int x, int y) {
        out.u8(11);
        out.u16(x);
        out.u16(y);
    }

    /** A unit record: u8 field count, then the fields as s16. */
    static void writeRecord(PackGen.Out out, short[] r) {
        out.u8(r.length);
        for (int i = 0; i < r.length; i++) {
            out.u16(r[i]);
        }
    }
}
