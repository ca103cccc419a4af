import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the only argument (the class-path root
 * of the MIDlet): "0" (text blocks), "1" (sine and square-root tables), "2" (fonts), "3" (sounds),
 * "4" (sprites), "5" (screen image), "7" and "8" (tilesets), "17" (menu sprites) and one text pack
 * per language code; then LevelGen writes the level packs. Every number is little-endian. Art is
 * placeholder: each sprite module is a box of one flat colour.
 */
final class PackGen {

    /** Screen size. */
    static final int W = 240, H = 320;

    /** Language packs: the codes GameController.getLanguageCode returns, "SP" standing for "ES". */
    static final String[] LANGUAGES = {"EN", "DE", "FR", "IT", "SP", "BR", "PT", "JP", "CN", "KR",
            "RU", "TR", "PL", "CZ", "NL", "TH", "VI", "AR"};

    /** Sprites in "/4" (slots 0..31; level loads pick slots by the unit kinds' bitmask). */
    static final int SPRITES = 32;

    /** Frames and animations of every "/4" sprite: unit animations go up to 131. */
    static final int SHEET_FRAMES = 132;

    /** Tile frames of a tileset: a map cell holds 0..254, 255 is empty. */
    static final int TILES = 255;

    /** Strings of each per-level text table: the level start block shows level text 0. */
    static final int LEVEL_TEXTS = 1;

    /** Flat colours (ARGB). */
    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;
    static final int[] HUES = {0xFFD04040, 0xFF40A0E0, 0xFF40C040, 0xFFE0C040, 0xFFC060D0,
            0xFFE08030, 0xFF40C0C0, 0xFFA0A0A0};

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        writeFile(dir, "0", textBlocks());
        writePack(dir, "1", new byte[][]{intArray(sineTable()), intArray(sqrtTable())});
        writePack(dir, "2", new byte[][]{shortArray(charMap()), font(9, 7, 0xFFFFFFA0),
                font(12, 9, WHITE)});
        writePack(dir, "3", sounds());
        byte[][] sheets = new byte[SPRITES][];
        for (int slot = 0; slot < SPRITES; slot++) {
            sheets[slot] = slot == 8 ? hud() : slot == 0 ? logo() : unitSheet(slot);
        }
        writePack(dir, "4", sheets);
        writePack(dir, "5", new byte[][]{png(0xFF203048)});
        writePack(dir, "7", tilesets(0));
        writePack(dir, "8", tilesets(4));
        writePack(dir, "17", new byte[][]{title(), menuParts(), menuIcons()});
        byte[][] texts = texts();
        for (int i = 0; i < LANGUAGES.length; i++) {
            writePack(dir, LANGUAGES[i], texts);
        }
        LevelGen.writeAll(dir);
    }

    // ---------------------------------------------------------------------------------------
    // Files and packs

    static void writeFile(File dir, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * One single-part pack: u16 N = entries + 1, N u32 absolute offsets (the first is the header
     * length), then each entry as one header byte 0 and its data.
     */
    static void writePack(File dir, String name, byte[][] entries) throws IOException {
        Out out = new Out();
        int n = entries.length + 1;
        out.u16(n);
        int offset = 2 + 4 * n;
        out.u32(offset);
        for (int i = 0; i < entries.length; i++) {
            offset += 1 + entries[i].length;
            out.u32(offset);
        }
        for (int i = 0; i < entries.length; i++) {
            out.u8(0);
            out.bytes(entries[i]);
        }
        writeFile(dir, name, out.toBytes());
    }

    /** "/0": s32 block count, then per block s32 length and the bytes; one empty block. */
    static byte[] textBlocks() {
        Out out = new Out();
        out.u32(1);
        out.u32(0);
        return out.toBytes();
    }

    /**
     * Typed object (GameController.readValue): header byte (element width << 4 | 8 for a u16
     * length | kind), length, elements. Kind 2 = int[] of s32 elements.
     */
    static byte[] intArray(int[] values) {
        Out out = new Out();
        out.u8(0x20 | 8 | 2);
        out.u16(values.length);
        for (int i = 0; i < values.length; i++) {
            out.u32(values[i]);
        }
        return out.toBytes();
    }

    /** Typed object of kind 1 = short[] of s16 elements. */
    static byte[] shortArray(short[] values) {
        Out out = new Out();
        out.u8(0x10 | 8 | 1);
        out.u16(values.length);
        for (int i = 0; i < values.length; i++) {
            out.u16(values[i]);
        }
        return out.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // "/1": GameController.sin reads a quarter turn of 64 steps (angle90 + 1 entries) scaled by
    // 256; GameController.sqrt reads 256 entries of 16 * sqrt(i).

    static int[] sineTable() {
        int[] t = new int[65];
        for (int i = 0; i < t.length; i++) {
            t[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
        }
        return t;
    }

    static int[] sqrtTable() {
        int[] t = new int[256];
        for (int i = 0; i < t.length; i++) {
            t[i] = (int) (16 * Math.sqrt(i));
        }
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // Sprites (BitmapFont.loadData)

    /**
     * Builds one sprite: modules are filled boxes (type 0xFE, one colour each), frames list their
     * modules with offsets, each frame has two collision rects (0 body, 1 attack, zero where the
     * frame does not strike), and animations list frames. Flags 0x01008410: u16 module sizes (0x10), s16 offsets and rects
     * (0x400), collision rects (0x8000), palette block (0x01000000).
     */
    static final class Sprite {
        private final List<int[]> modules = new ArrayList<int[]>();
        private final List<int[]> parts = new ArrayList<int[]>();
        private final List<int[]> frames = new ArrayList<int[]>();
        private final List<int[]> anims = new ArrayList<int[]>();

        /** Index of the module with this colour and size, added if new. */
        int box(int argb, int w, int h) {
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (m[0] == argb && m[1] == w && m[2] == h) {
                    return i;
                }
            }
            modules.add(new int[]{argb, w, h});
            return modules.size() - 1;
        }

        /**
         * Adds a frame of the given parts ({module, x, y} each); bbox and body rect are
         * {x, y, w, h}. Returns the frame index.
         */
        int frame(int[] bbox, int[] body, int[]... frameParts) {
            frames.add(new int[]{parts.size(), frameParts.length, bbox[0], bbox[1], bbox[2], bbox[3],
                    body[0], body[1], body[2], body[3], 0, 0, 0, 0});
            for (int i = 0; i < frameParts.length; i++) {
                parts.add(frameParts[i]);
            }
            return frames.size() - 1;
        }

        /** Adds a frame whose bbox and body rect both span its one box. */
        int frame(int argb, int x, int y, int w, int h) {
            int[] rect = {x, y, w, h};
            return frame(rect, rect, new int[]{box(argb, w, h), x, y});
        }

        /** Gives a frame an attack rect {x, y, w, h}. */
        void attack(int frame, int[] rect) {
            System.arraycopy(rect, 0, frames.get(frame), 10, 4);
        }

        /** Adds an animation showing these frames, two ticks each. */
        void anim(int... animFrames) {
            anims.add(animFrames);
        }

        byte[] toBytes() {
            Out out = new Out();
            out.u16(0);
            out.u32(0x01008410);
            out.u16(modules.size());
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                out.u8(0xFE);
                out.u32(m[0]);
                out.u16(m[1]);
                out.u16(m[2]);
            }
            out.u16(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                int[] p = parts.get(i);
                out.u8(p[0]);
                out.u16(p[1]);
                out.u16(p[2]);
                out.u8((p[0] >> 8) << 6);
            }
            out.u16(frames.size() * 2);
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                out.u16(f[6]);
                out.u16(f[7]);
                out.u16(f[8]);
                out.u16(f[9]);
                out.u16(f[10]);
                out.u16(f[11]);
                out.u16(f[12]);
                out.u16(f[13]);
            }
            out.u16(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                out.u8(f[1]);
                out.u16(f[0]);
                out.u8(2);
            }
            for (int i = 0; i < frames.size(); i++) {
                int[] f = frames.get(i);
                out.u16(f[2]);
                out.u16(f[3]);
                out.u16(f[4]);
                out.u16(f[5]);
            }
            int animFrames = 0;
            for (int i = 0; i < anims.size(); i++) {
                animFrames += anims.get(i).length;
            }
            out.u16(animFrames);
            for (int i = 0; i < anims.size(); i++) {
                int[] a = anims.get(i);
                for (int k = 0; k < a.length; k++) {
                    out.u8(a[k]);
                    out.u8(2);
                    out.u8(0);
                    out.u8(0);
                    out.u8((a[k] >> 8) << 6);
                }
            }
            out.u16(anims.size());
            int first = 0;
            for (int i = 0; i < anims.size(); i++) {
                out.u8(anims.get(i).length);
                out.u16(first);
                first += anims.get(i).length;
            }
            // palette block: ARGB8888, 4 palettes of one transparent colour, 8-bit raw pixels,
            // and an empty pixel run per module (filled boxes have no pixels)
            out.u16(0x8888);
            out.u8(4);
            out.u8(1);
            for (int i = 0; i < 4; i++) {
                out.u32(0);
            }
            out.u16(0x5602);
            for (int i = 0; i < modules.size(); i++) {
                out.u16(0);
            }
            return out.toBytes();
        }
    }

    /** One of three shades of a colour: as it is, lighter, darker. */
    static int shade(int argb, int step) {
        int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
        if (step % 3 == 1) {
            r = (r + 255) / 2;
            g = (g + 255) / 2;
            b = (b + 255) / 2;
        } else if (step % 3 == 2) {
            r = r * 2 / 3;
            g = g * 2 / 3;
            b = b * 2 / 3;
        }
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Animation a shows frame a, for a = 0 .. count - 1. */
    static void oneAnimPerFrame(Sprite s, int count) {
        for (int a = 0; a < count; a++) {
            s.anim(a);
        }
    }

    /**
     * Unit sheet ("/4" slots 1..31): frame f is a 16 x 32 body standing on its origin, in a shade
     * of the slot's colour, with a white mark at the front (so mirrored frames show the facing);
     * rect 0 is the body, and the attack frames have rect 1 reaching 20 pixels in front.
     * Animation a shows frame a.
     */
    static byte[] unitSheet(int slot) {
        Sprite s = new Sprite();
        int[] body = {-8, -32, 16, 32};
        for (int f = 0; f < SHEET_FRAMES; f++) {
            s.frame(body, body, new int[]{s.box(shade(HUES[slot % HUES.length], f), 16, 32), -8, -32},
                    new int[]{s.box(WHITE, 4, 6), 2, -30});
        }
        // The heroes (kinds 1 and 2, slots 1 and 2) strike in animations 29..37 and 103..105
        // (Unit.tryAttack); kind 6 (slot 3) in its attack state 1003, animation 6 and its facing
        // variants 7 and 8, as far as the 60 pixels it attacks from (Unit.evaluateTarget).
        int[] strike = {8, -28, 20, 20};
        int[] reach = {8, -28, 52, 20};
        if (slot == 1 || slot == 2) {
            for (int f = 29; f <= 37; f++) {
                s.attack(f, strike);
            }
            for (int f = 103; f <= 105; f++) {
                s.attack(f, strike);
            }
        } else if (slot == 3) {
            for (int f = 6; f <= 8; f++) {
                s.attack(f, reach);
            }
        }
        oneAnimPerFrame(s, SHEET_FRAMES);
        return s.toBytes();
    }

    /** Logo ("/4" slot 0): frame 0 is a 120 x 48 box, centred by its size on the splash. */
    static byte[] logo() {
        Sprite s = new Sprite();
        s.frame(WHITE, 0, 0, 120, 48);
        for (int f = 1; f < SHEET_FRAMES; f++) {
            s.frame(WHITE, 0, 0, 12, 12);
        }
        oneAnimPerFrame(s, SHEET_FRAMES);
        return s.toBytes();
    }

    /**
     * HUD ("/4" slot 8): small boxes placed for where the code draws them. Weapon icons 0..5 at
     * the top left; 6, 7 the bar behind the lives; 23..32 the digits 0..9; 33 drawn at the right
     * edge; 60, 87, 90 soft-key icons at the bottom left, 88, 89, 91, 92 at the bottom right;
     * 80..86 the help pages, centred by width. Animation a shows frame a.
     */
    static byte[] hud() {
        Sprite s = new Sprite();
        for (int f = 0; f < SHEET_FRAMES; f++) {
            int c = shade(HUES[3], f);
            if (f <= 5) {
                s.frame(c, 0, 0, 16, 16);
            } else if (f == 6 || f == 7) {
                s.frame(c, 0, 0, 48, 14);
            } else if (f >= 23 && f <= 32) {
                s.frame(HUES[(f - 23) % HUES.length], 0, 0, 10, 12);
            } else if (f == 33) {
                s.frame(c, -12, 0, 12, 12);
            } else if (f == 60 || f == 87 || f == 90) {
                s.frame(c, 2, -18, 40, 16);
            } else if (f == 88 || f == 89 || f == 91 || f == 92) {
                s.frame(c, -42, -18, 40, 16);
            } else if (f >= 80 && f <= 86) {
                s.frame(shade(HUES[1], f), 0, 0, 200, 100);
            } else {
                s.frame(c, 0, 0, 12, 12);
            }
        }
        oneAnimPerFrame(s, SHEET_FRAMES);
        return s.toBytes();
    }

    /**
     * Tileset: tile t is an 18 x 18 cell box with a lighter 8 x 8 box in its middle (so the
     * scrolling shows), drawn from the cell's top left. Animation a shows frame a.
     */
    static byte[] tileset(int hue) {
        Sprite s = new Sprite();
        int[] cell = {0, 0, 18, 18};
        for (int t = 0; t < TILES; t++) {
            int c = shade(HUES[hue], t % 2 * 2);
            s.frame(cell, cell, new int[]{s.box(c, 18, 18), 0, 0}, new int[]{s.box(shade(c, 1), 8, 8), 5, 5});
        }
        oneAnimPerFrame(s, TILES);
        return s.toBytes();
    }

    /** Tilesets for sprite slots 58..61, the first in colour firstHue. */
    static byte[][] tilesets(int firstHue) {
        byte[][] sets = new byte[4][];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = tileset(firstHue + i);
        }
        return sets;
    }

    /** "/17" entry 0, sprite 64: frame 0 is the title box over the top of the screen. */
    static byte[] title() {
        Sprite s = new Sprite();
        s.frame(HUES[0], 20, 16, 200, 40);
        s.anim(0);
        return s.toBytes();
    }

    /**
     * "/17" entry 1, sprite 65, all drawn from (0, 0) but frame 1: 0 the main menu background,
     * 1 the "new" badge drawn at the bottom right corner, 2 the background of the other screens,
     * 3 the bar under the chosen item (drawn at its centre), 4 the dialog panel.
     */
    static byte[] menuParts() {
        Sprite s = new Sprite();
        s.frame(0xFF182858, 0, 0, W, H);
        s.frame(HUES[3], -30, -30, 24, 24);
        s.frame(0xFF183818, 0, 0, W, H);
        s.frame(WHITE, -30, 0, 60, 3);
        s.frame(0xFF505070, 10, 90, W - 20, 140);
        oneAnimPerFrame(s, 5);
        return s.toBytes();
    }

    /**
     * "/17" entry 2, sprite 66: main menu items drawn from (0, 0), three frames per item (plain,
     * chosen, spare) in the order start, continue, play, extra, options, extra 2. Start and
     * continue never show together, so they share a row.
     */
    static byte[] menuIcons() {
        Sprite s = new Sprite();
        int[] rows = {0, 0, 1, 2, 3, 4};
        for (int item = 0; item < rows.length; item++) {
            int y = 80 + 40 * rows[item];
            s.frame(HUES[item], 50, y, 140, 26);
            s.frame(shade(HUES[item], 1), 44, y - 3, 152, 32);
            s.frame(HUES[item], 50, y, 140, 26);
        }
        oneAnimPerFrame(s, 18);
        return s.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // Fonts: frame c - 32 draws character c (32..126). A glyph frame starts with an empty module
    // whose x offset is the advance (BitmapFont reads the advance there), then its boxes.
    // Frame 0 (space) holds three empty modules whose y offsets give the line metrics.

    /** Char map for BitmapFont.loadCharTable: 95 buckets, bucket c % 95 holds (c, c - 32). */
    static short[] charMap() {
        short[] map = new short[1 + 95 * 2];
        map[0] = 95;
        for (int k = 0; k < 95; k++) {
            int c = k < 32 ? k + 95 : k;
            map[1 + 2 * k] = (short) c;
            map[2 + 2 * k] = (short) (c - 32);
        }
        return map;
    }

    /** A font of glyph height h and advance a, drawn in one colour; frame 40 ('H') is h high. */
    static byte[] font(int h, int a, int argb) {
        Sprite s = new Sprite();
        int none = s.box(0, 0, 0);
        int[] bbox = {0, -h, a, h};
        s.frame(bbox, bbox, new int[]{none, a / 2 + 1, -h}, new int[]{none, 0, 2}, new int[]{none, 0, 4});
        int w = a - 2, low = h * 2 / 3;
        for (int c = 33; c < 127; c++) {
            int[] advance = {none, a, -h};
            int[] glyph;
            if (c >= 'a' && c <= 'z') {
                glyph = new int[]{s.box(argb, w, low), 0, -low};
            } else if (c == '.' || c == ',' || c == ':' || c == ';') {
                glyph = new int[]{s.box(argb, 2, 2), 1, -2};
            } else if (c == '\'' || c == '"' || c == '`') {
                glyph = new int[]{s.box(argb, 2, 3), 1, -h};
            } else if (c == '-' || c == '=' || c == '~') {
                glyph = new int[]{s.box(argb, w, 2), 0, -h / 2 - 1};
            } else if (c == '_') {
                glyph = new int[]{s.box(argb, a, 1), 0, 0};
            } else {
                glyph = new int[]{s.box(argb, w, h), 0, -h};
            }
            s.frame(bbox, bbox, advance, glyph);
        }
        s.anim(0);
        return s.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // "/5": the image drawn full screen behind the sound prompt.

    static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // "/3": 20 sounds, ids 0..6 music, 7..19 effects, each a short Standard MIDI File (format 0),
    // which Animation plays through javax.microedition.media.

    static byte[][] sounds() {
        byte[][] sounds = new byte[20][];
        for (int id = 0; id < sounds.length; id++) {
            // music: three notes going up from the id's note; effects: one short note, an octave
            // higher from id 12 on so that no two ids sound alike
            int note = 60 + id % 12;
            sounds[id] = id < 7 ? midi(new int[]{note, note + 2, note + 4}, 48)
                    : midi(new int[]{note + (id < 12 ? 0 : 12)}, 24);
        }
        return sounds;
    }

    /** One track playing the notes one after another, each for the given ticks (96 a beat). */
    static byte[] midi(int[] notes, int ticks) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < notes.length; i++) {
            track.write(0);
            track.write(0x90);
            track.write(notes[i]);
            track.write(0x40);
            track.write(ticks);
            track.write(0x80);
            track.write(notes[i]);
            track.write(0x40);
        }
        track.write(0);
        track.write(0xFF);
        track.write(0x2F);
        track.write(0);
        byte[] t = track.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0,
                (byte) (t.length >> 8), (byte) t.length};
        out.write(head, 0, head.length);
        out.write(t, 0, t.length);
        return out.toByteArray();
    }


    // ---------------------------------------------------------------------------------------
    // Text packs: entry 0 the main table (ids 0..116), entries 1..7 the per-level tables the level
    // load appends (GameController.levelChapters), read there as ids 117 and up.

    /** Main table labels by id; ids the code never reads get "TEXT <id>". */
    static String[] mainTexts() {
        String[] t = new String[117];
        for (int i = 0; i < t.length; i++) {
            t[i] = "TEXT " + i;
        }
        t[0] = "MAIN MENU";
        t[1] = "NEW GAME";
        t[2] = "START";
        t[3] = "CONTINUE";
        t[4] = "SELECT LEVEL";
        t[5] = "OPTIONS";
        t[7] = "HELP";
        t[8] = "ABOUT";
        t[9] = "EXIT";
        t[11] = "START SCREEN";
        t[13] = "LEVEL";
        t[14] = "TRAINING";
        t[15] = "FINAL LEVEL";
        t[16] = "BONUS LEVEL";
        t[17] = "LAST BONUS LEVEL";
        t[18] = "RESUME";
        t[19] = "RESTART LEVEL";
        t[23] = "NEXT";
        t[26] = "SKIP";
        t[28] = "ON";
        t[29] = "OFF";
        t[30] = "SOUND FX";
        t[31] = "MUSIC";
        t[33] = "LOADING";
        t[34] = "RESTART LEVEL?";
        t[36] = "DIFFICULTY";
        t[37] = "NORMAL";
        t[38] = "HARD";
        t[41] = "KEYS";
        t[42] = "RESULTS";
        t[63] = "OVERWRITE\nSAVED GAME?";
        t[64] = "QUIT TO\nMAIN MENU?";
        t[66] = "EXIT GAME?";
        t[67] = "OPEN SUPPORT\nLINK?";
        t[68] = "PRESS A KEY";
        t[69] = "NO";
        t[70] = "YES";
        t[71] = "OK";
        t[72] = "ENABLE SOUND?";
        t[74] = "ERASE PROGRESS";
        t[75] = "BACK";
        t[76] = "MENU";
        t[77] = "ERASE ALL\nPROGRESS?";
        t[78] = "PROGRESS ERASED";
        t[80] = "GAME OVER\nTRY AGAIN?";
        t[81] = "ENDING TEXT";
        t[82] = "THE END";
        t[84] = "ENDING TEXT 2";
        t[87] = "CODE ACCEPTED";
        for (int i = 89; i <= 100; i++) {
            t[i] = (i % 2 == 1 ? "HINT TITLE " : "HINT TEXT ") + (i - 87) / 2;
        }
        t[101] = "ABOUT\nVERSION *\nPLACEHOLDER DATA\n\nDESIGN\nPLACEHOLDER\nPROGRAMMING\nPLACEHOLDER\nART AND SOUND\nPLACEHOLDER";
        t[102] = "MORE GAMES";
        t[103] = "MORE GAMES";
        t[104] = "MORE GAMES";
        t[105] = "EXTRA";
        t[106] = "ENDING TEXT 3";
        t[107] = "PLAY";
        t[108] = "SUPPORT";
        t[109] = "GAME OPTIONS";
        for (int i = 110; i <= 116; i++) {
            t[i] = "STAGE " + (i - 109);
        }
        return t;
    }

    static byte[][] texts() {
        byte[][] packs = new byte[8][];
        packs[0] = table(mainTexts());
        for (int k = 1; k < packs.length; k++) {
            String[] level = new String[LEVEL_TEXTS];
            for (int i = 0; i < level.length; i++) {
                level[i] = "STAGE TEXT " + k + "." + i;
            }
            packs[k] = table(level);
        }
        return packs;
    }

    /** Text table: s32 count, s32 end offset of each string, then the UTF-8 bytes. */
    static byte[] table(String[] strings) {
        Out data = new Out();
        Out out = new Out();
        out.u32(strings.length);
        for (int i = 0; i < strings.length; i++) {
            data.bytes(utf8(strings[i]));
            out.u32(data.size());
        }
        out.bytes(data.toBytes());
        return out.toBytes();
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Little-endian byte writer. */
    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        void u8(int v) {
            buf.write(v);
        }

        void u16(int v) {
            buf.write(v);
            buf.write(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void bytes(byte[] b) {
            buf.write(b, 0, b.length);
        }

        int size() {
            return buf.size();
        }

        byte[] toBytes() {
            return buf.toByteArray();
        }
    }
}
