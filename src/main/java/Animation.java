import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance plays one animation of a BitmapFont frame by frame and draws it at x, y. The static
 * part holds the sound slots loaded from "/3" and the level's map layer.
 */
public final class Animation {

    // One unit of an animation frame's duration, in milliseconds.
    private static final int TICK = 50;

    BitmapFont sheet;
    // -1 when no animation is set.
    int animId = -1;
    int frame;
    int x;
    int y;
    // Transform passed to drawCell: 1 mirrors horizontally, 2 vertically.
    int flags;
    private int elapsed;
    // -1 loops forever; otherwise the number of passes left.
    private int loops;
    private boolean finished;

    Animation() {
    }

    Animation(BitmapFont sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    void setSprite(BitmapFont sheet) {
        this.sheet = sheet;
    }

    /**
     * Starts animation id from its first frame, playing it loops times (-1 = forever). An id that
     * is already set keeps running; play(-1, ...) first makes the next play restart it.
     */
    void play(int id, int loops) {
        if (id == animId) {
            return;
        }
        animId = id;
        frame = 0;
        elapsed = 0;
        this.loops = loops;
        finished = false;
    }

    void setFrame(int frame) {
        this.frame = frame;
        elapsed = 0;
    }

    int frameCount() {
        return sheet.getCellCount(animId);
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Advances by time milliseconds. Each frame stays for its duration in TICK units; a duration
     * of 0 holds the frame. After the last pass the last frame stays and isFinished turns true.
     */
    void update(int time) {
        if (animId < 0 || finished) {
            return;
        }
        elapsed += time;
        int duration;
        while ((duration = sheet.getCellDuration(animId, frame) * TICK) > 0 && elapsed >= duration) {
            elapsed -= duration;
            if (frame + 1 < sheet.getCellCount(animId)) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                finished = true;
                elapsed = 0;
                return;
            }
        }
    }

    void draw() {
        if (animId < 0) {
            return;
        }
        sheet.drawCell(GameController.screenGraphics, animId, frame, x, y, flags, 0, 0);
    }

    /*
     * Sounds. Slot i holds entry i of "/3", a Standard MIDI File, and the Player made from it.
     * Only one sound plays at a time (channel 0): a request is started by refresh, which the
     * paint loop calls every frame.
     */
    private static byte[][] soundData;
    private static Player[] sounds;
    private static int[] priorities;
    private static int lastSound = -1;
    private static int nextSound = -1;
    private static int nextLoops;
    private static int volume = 100;

    static void setSlotCount(int count) {
        soundData = new byte[count][];
        sounds = new Player[count];
        priorities = new int[count];
    }

    static void setVolume(int level) {
        volume = level;
    }

    /**
     * Reads entry sound of the pack into its slot unless already there. The pack is released
     * afterwards unless keepOpen. If loading fails the slot stays null, so a later load tries again.
     */
    static void load(String pack, int sound, boolean keepOpen) {
        try {
            if (soundData[sound] == null) {
                GameController.openResource(pack);
                soundData[sound] = GameController.loadEntryBytes(sound);
                if (!keepOpen) {
                    GameController.releaseResources();
                }
            }
        } catch (Exception e) {
        }
    }

    static void unload(int sound) {
        try {
            soundData[sound] = null;
            if (sounds[sound] != null) {
                sounds[sound].close();
                sounds[sound] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Requests sound, played loops times. A playing sound is interrupted only by one with a
     * strictly lower priority value; for example, while a sound of priority 1 plays, one of
     * priority 4 is dropped.
     */
    static void play(int sound, int loops, int priority) {
        if (lastSound != -1 && isPlaying(0) && priorities[lastSound] <= priority) {
            return;
        }
        priorities[sound] = priority;
        nextSound = sound;
        nextLoops = loops;
    }

    /**
     * Starts the requested sound, after stopping every other one.
     */
    static void refresh() {
        if (nextSound < 0) {
            return;
        }
        int sound = nextSound;
        nextSound = -1;
        try {
            stopAll();
            if (sounds[sound] != null) {
                sounds[sound].close();
            }
            sounds[sound] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/midi");
            sounds[sound].setLoopCount(nextLoops);
            VolumeControl control = (VolumeControl) sounds[sound].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            lastSound = sound;
            sounds[sound].start();
        } catch (Exception e) {
        }
    }

    static boolean isPlaying(int channel) {
        if (lastSound < 0 || sounds == null) {
            return false;
        }
        // An empty slot counts as not playing.
        return sounds[lastSound] != null ? sounds[lastSound].getState() == Player.STARTED : false;
    }

    static int currentSound() {
        return lastSound;
    }

    /**
     * Stops the sound on the channel and drops a request not yet started.
     */
    static void stop(int channel) {
        nextSound = -1;
        try {
            if (isPlaying(channel)) {
                sounds[lastSound].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops all sounds and drops a request not yet started.
     */
    static void stopAll() {
        nextSound = -1;
        if (sounds == null) {
            return;
        }
        try {
            for (int i = 0; i < sounds.length; ++i) {
                if (sounds[i] != null && sounds[i].getState() == Player.STARTED) {
                    sounds[i].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     * Map layer, read from a map pack: header = s16 width, s16 height in 18-pixel cells (little
     * endian); tiles = width * height bytes, row by row, each a frame of the tileset or 255 for an
     * empty cell; cellFlags = width * height bytes in the same order, bit 0 mirrors the tile
     * horizontally and bit 1 vertically (0 = as drawn).
     */
    private static final int LAYER_COUNT = 1;
    private static byte[][] layerTiles;
    private static byte[][] layerFlags;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static BitmapFont[] layerSprites;

    /**
     * Sets up empty layers for the level being loaded.
     */
    static void prepare() {
        layerTiles = new byte[LAYER_COUNT][];
        layerFlags = new byte[LAYER_COUNT][];
        layerWidths = new int[LAYER_COUNT];
        layerHeights = new int[LAYER_COUNT];
        layerSprites = new BitmapFont[LAYER_COUNT];
    }

    /**
     * Releases the layers.
     */
    static void reset() {
        layerTiles = null;
        layerFlags = null;
        layerWidths = null;
        layerHeights = null;
        layerSprites = null;
    }

    /**
     * The last four values (the loader passes 0, 16, 1, 1) are not used.
     */
    static void setupLayer(int layer, byte[] header, byte[] tiles, byte[] cellFlags, BitmapFont tileset,
            int arg5, int arg6, int arg7, int arg8) {
        layerWidths[layer] = GameController.readShort(header, 0);
        layerHeights[layer] = GameController.readShort(header, 2);
        layerTiles[layer] = tiles;
        layerFlags[layer] = cellFlags;
        layerSprites[layer] = tileset;
    }

    /**
     * Returns the tile of a cell, 255 when empty. Callers keep the cell inside the map.
     */
    static int tileAt(int layer, int cellX, int cellY) {
        return layerTiles[layer][cellY * layerWidths[layer] + cellX] & 0xff;
    }

    /**
     * Draws the cells inside the clip. Cell (0, 0) is placed at x, y less the camera position, as
     * the units are.
     */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        byte[] tiles = layerTiles[layer];
        byte[] cellFlags = layerFlags[layer];
        int width = layerWidths[layer];
        BitmapFont tileset = layerSprites[layer];
        int left = x - Unit.cameraX;
        int top = y - Unit.cameraY;
        int firstCol = (g.getClipX() - left) / 18;
        int lastCol = (g.getClipX() + g.getClipWidth() - 1 - left) / 18;
        int firstRow = (g.getClipY() - top) / 18;
        int lastRow = (g.getClipY() + g.getClipHeight() - 1 - top) / 18;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= width) {
            lastCol = width - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= layerHeights[layer]) {
            lastRow = layerHeights[layer] - 1;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int cell = row * width + col;
                int tile = tiles[cell] & 0xff;
                if (tile != 255) {
                    int transform = cellFlags[cell] & 3;
                    // A mirrored frame extends left of (above) its origin, so it is moved one
                    // cell over to stay in its cell.
                    int px = left + col * 18 + ((transform & 1) != 0 ? 18 : 0);
                    int py = top + row * 18 + ((transform & 2) != 0 ? 18 : 0);
                    tileset.drawFrame(g, tile, px, py, transform, 0, 0);
                }
            }
        }
    }
}
