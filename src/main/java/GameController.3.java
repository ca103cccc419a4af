/*
 * Drives the game canvas's staged resource loading and the per-block script data of a level.
 * runStage performs one numbered step of whichever sequence resetStage selected: startup loading
 * (mode 0), level loading (mode 1) or level unloading (mode 2). Each call advances the step
 * counter until it reaches the step count, so a caller must call resetStage once and then call
 * runStage repeatedly until loaded2 becomes true. During level loading, parseBlocks splits the
 * block data into per-entry byte arrays and fills the startTime bitmask, which later sprite steps
 * read. loadBlock then activates one block's entries at runtime.
 */
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all loading and block state in static fields, so every instance and every static helper
 * share one copy.
 */
public final class GameController extends Canvas implements Bounds, Layout, Runnable {
    public static int canvasState;
    private static boolean initialized;
    private static boolean interrupted;
    private static boolean exitRequested;
    /**
     * Selects the loading sequence that resetStage and runStage run: 0 is startup, 1 loads the
     * level at currentLevel, and 2 unloads it.
     */
    private static int lives;
    /**
     * Step counter of the running sequence; resetStage sets it to 0 and runStage increments it
     * after each step.
     */
    private static int lineSpacing;
    /**
     * Number of steps in the running sequence; runStage stops advancing once the counter reaches
     * it.
     */
    private static int scaleDen;
    private static boolean loaded;
    /**
     * Becomes true when the step counter reaches scaleDen, and is cleared again by resetStage.
     */
    private static boolean loaded2;
    /**
     * Index of the next entry to read from the open resource; tileset and map steps advance it, so
     * entries are read in stored order.
     */
    private static int assetCursor;
    /**
     * Records the resource currently opened with selectResource, or null after releaseResources;
     * some steps leave it open for the following steps.
     */
    private static String resourcePath;
    /**
     * Per block, the raw byte entries that parseBlocks copies out; each copy has two trailing
     * bytes that loadBlock fills with a command offset.
     */
    private static byte[][][] mapData;
    /**
     * Per block, the tile value read from the block data; findBlockIndex searches it.
     */
    private static short[] tileIndices;
    /**
     * Per block state; parseBlocks sets every element to -1 and loadBlock sets it to 0.
     */
    public static short[] blockStates;
    /**
     * Per block, the largest command code found by parseBlocks, or 0 if there are no positive
     * codes.
     */
    private static short[] blockMaxCodes;
    /**
     * Per block flag bits: bit 1 is set by loadBlock, and hasPendingBlocks treats a block with bit
     * 1 set and bit 2 clear as pending.
     */
    public static byte[] saveData;
    public static boolean hasLoadedBlock;
    private static boolean needsRedraw;
    private static boolean busy;
    private static String lastLabel;
    private static int[] levelParams;
    private static boolean hasStarted;
    private static boolean confirmed;
    private static boolean requested;
    public static int score;
    private static String[] levelNames;
    private static int[] ammo2;
    private static String[] soundNames;
    private static int[] animSpeeds;
    private static int[] frameIndex;
    private static int[] itemLabelIds;
    private static int[] levelSettings;
    private static int[] attackFrames;
    private static int[][] blockCodes;
    /**
     * Looked up by Integer id in loadBlock to find Unit objects.
     */
    static Hashtable cache;
    /**
     * Used as a bitmask, not a time: parseBlocks ORs flag bits into it and the sprite-loading
     * steps load only the indices whose bit is set.
     */
    private static long startTime;
    private static int difficulty;
    private static Image[] images;
    /**
     * Layer slots indexed by fixed numbers; 58 onward holds tilesets, 62 to 65 hold fonts, and the
     * low indices hold sprites.
     */
    public static BitmapFont[] sprites;
    private static String statusText;
    /**
     * Set from the first two shorts of layer 0's first map entry during level loading.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Extra entry read right after map layer 0's three entries.
     */
    static byte[] mapHeader;
    public static int currentLevel;
    /**
     * Set by tick and cleared by resume, so resume restarts timing only after a tick has run.
     */
    static boolean firstRun;
    private static long lastFrameTime;
    private static boolean canvasVisible;
    private static boolean isActive;
    private long elapsedTime2;
    private static long lastFrameMs;

    /**
     * Stops animation 0 if a sound is playing, pauses all animations only the first time since the
     * last resume, then forwards event 5.
     */
    protected final void tick() {
        if (isSoundPlaying()) {
            Animation.stop(0);
        }
        // The flag guards against pausing twice when tick runs again before resume.
        if (!firstRun) {
            firstRun = true;
            Animation.pauseAll();
        }
        // Exceptions from the event handler are swallowed so this handler always returns normally.
        try {
            handleEvent(5);
        } catch (Exception ignored) {
            ;
        }
    }

    /**
     * Restarts timing and playback only if tick has run since the last resume, then forwards event
     * 4 in every case.
     */
    public final void resume() {
        GameController game = this;
        // All three timestamps get the same value so the first frame after resuming measures no
        // elapsed time.
        if (firstRun) {
            long now;
            lastFrameTime = now = System.currentTimeMillis();
            lastFrameMs = now;
            game.elapsedTime2 = now;
            firstRun = false;
            game.beginPlay();
            canvasVisible = true;
            // Repaints at once only when not already active, before resource loading begins.
            if (!isActive) {
                Canvas canvas = (Canvas) game;
                canvas.repaint();
            }

            loadResources();
        }

        // Runs even when firstRun was false, so event 4 is delivered on every call.
        try {
            handleEvent(4);
        } catch (Exception ignored) {
            ;
        }

    }

    // Starts the loading sequence selected by the current mode.
    private static void resetStage() {
        // Clearing loaded2 lets runStage advance the counter again from step 0.
        loaded2 = false;
        loaded = true;
        lineSpacing = 0;
        // Mode 0 runs steps 0 to 10, mode 2 runs steps 0 to 4, and mode 1 uses the
        // LEVEL_LOAD_STEPS constant; any other mode keeps the previous count. Case 2 falls into
        // the empty default, which changes nothing.
        switch (lives) {
            case 0:
                scaleDen = 11;
                return;
            case 1:
                scaleDen = LEVEL_LOAD_STEPS;
                return;
            case 2:
                scaleDen = 5;
            default:
        }
    }

    // Performs one step of the current loading sequence and advances to the next.
    private static void runStage() {
        // Any exception in a step is swallowed and the counter still advances, so a failed step is
        // never retried.
        try {
            // Startup steps 0 and 7 have no case and only advance the counter.
            if (lives == 0) {
                String path;
                short[] widths;
                switch (lineSpacing) {
                    case 1: {
                        // Chooses the text resource by language, with "/SP" replacing it when
                        // difficulty is 4, and loads its entry 0 as the text table.
                        path = "/" + getLanguageCode(difficulty);
                        if (difficulty == 4) {
                            path = "/SP";
                        }

                        String resPath = path;
                        clearTable();
                        selectResource(resPath);
                        loadTable(new ByteArrayInputStream(loadEntryBytes(0)));
                        releaseResources();
                        break;
                    }
                    // Opens "/2" and leaves it open, because steps 3 and 4 read fonts and widths
                    // from it and step 5 closes it.
                    case 2:
                        resourcePath = "/2";
                        selectResource("/2");
                        break;
                    // The mask 7 has no effect here because prepare is false, so no images are
                    // prepared until later.
                    case 3:
                        sprites[62] = createLayer(2, 7, false, false);
                        sprites[63] = createLayer(1, 7, false, false);
                        sprites[62].setCacheSlot(0);
                        sprites[63].setCacheSlot(0);
                        break;
                    // Font 63 copies font 62's widths, so font 62 must be loaded first; both must
                    // exist from step 3.
                    case 4:
                        widths = (short[]) loadObject(0);

                        sprites[62].loadWidthTable(widths);
                        sprites[63].copyWidthTable(sprites[62]);
                        sprites[63].computeMetrics();
                        sprites[62].lineGap = 8;
                        sprites[63].lineGap = 3;
                        break;
                    case 5:
                        resourcePath = null;
                        releaseResources();
                        break;
                    // Loads image 0 from entry 0 of "/5", then fonts 64 and 65 from "/17" unless
                    // they already exist. Level loading clears those two slots, so they are
                    // rebuilt on the next startup.
                    case 6: {
                        resourcePath = "/5";
                        selectResource("/5");
                        byte[] imageCount = loadEntryBytes(0);
                        images[0] = Image.createImage(imageCount, 0, imageCount.length);
                        resourcePath = null;
                        releaseResources();
                        resourcePath = "/17";
                        selectResource("/17");
                        if (sprites[64] == null) {
                            sprites[64] = createLayer(0, 1, true, false);
                        }

                        if (sprites[65] == null) {
                            sprites[65] = createLayer(1, 1, true, false);
                        }

                        resourcePath = null;
                        releaseResources();
                        break;
                    }
                    // exitRequested chooses between preparing and releasing pixels now or
                    // deferring them to cache slot 1; an existing sprite 8 is kept.
                    case 8:
                        if (sprites[8] == null) {
                            resourcePath = "/4";
                            selectResource("/4");
                            if (exitRequested) {
                                sprites[8] = createLayer(8, 1, true, true);
                            } else {
                                sprites[8] = createLayer(8, 0, false, false);
                                sprites[8].setCacheSlot(1);
                            }

                            resourcePath = null;
                            releaseResources();
                        }
                        break;
                    case 9:
                        // Opens "/4" only if at least one of sprites 7 and 5 is missing, and fills
                        // only the missing slots.
                        if (sprites[7] == null || sprites[5] == null) {
                            resourcePath = "/4";
                            selectResource("/4");
                            if (sprites[7] == null) {
                                if (exitRequested) {
                                    sprites[7] = createLayer(7, 1, true, true);
                                } else {
                                    sprites[7] = createLayer(7, 0, false, false);
                                }
                            }

                            if (sprites[5] == null) {
                                if (exitRequested) {
                                    sprites[5] = createLayer(5, 1, true, true);
                                } else {
                                    sprites[5] = createLayer(5, 0, false, false);
                                    sprites[5].setCacheSlot(1);
                                }
                            }

                            resourcePath = null;
                            releaseResources();
                        }
                        break;
                    // Reads the app property "URL-OPERATOR"; busy becomes true only when it is
                    // present and is none of "0", "NO" or "DEL".
                    case 10:
                        lastLabel = ((MIDlet) GloftMOUN.instance).getAppProperty("URL-OPERATOR");
                        busy = lastLabel != null
                                && !lastLabel.equals("0")
                                && !lastLabel.equals("NO")
                                && !lastLabel.equals("DEL");
                }
            } else if (lives == 1) {
                // These two slots are cleared at the start of every level-loading step, not only
                // the first.
                sprites[64] = null;
                sprites[65] = null;
                int index;
                // Step 0 frees the previous level's layers, caches and animations 3 to 5, then
                // appends the language resource range given by frameIndex[currentLevel].
                if (lineSpacing == 0) {
                    releaseResources2();
                    for (index = 0; index < 1; ++index) {
                        Animation.reset();
                    }

                    releaseLayer(1);
                    releaseLayer(2);
                    releaseLayer(3);
                    releaseLayer(13);
                    releaseLayer(14);
                    releaseLayer(10);
                    releaseLayer(15);
                    releaseLayer(17);
                    releaseLayer(19);
                    releaseLayer(20);
                    releaseLayer(58);
                    setLoadState(true, false);
                    System.gc();

                    try {
                        Animation.unload(3);
                    } catch (Exception ignored) {
                        ;
                    }

                    try {
                        Animation.unload(4);
                    } catch (Exception ignored) {
                        ;
                    }

                    try {
                        Animation.unload(5);
                    } catch (Exception ignored) {
                        ;
                    }

                    resetCaches();
                    String path = "/" + getLanguageCode(difficulty);
                    if (difficulty == 4) {
                        path = "/SP";
                    }

                    appendResource(path, 0, frameIndex[currentLevel]);
                } else if (lineSpacing == 1) {
                    // Tileset steps read consecutive entries starting from 0, and the font cache
                    // is set up before they create layers.
                    assetCursor = 0;
                    BitmapFont.selectCache(1);
                    BitmapFont.allocateCache(1, 45);
                } else if (lineSpacing < LOAD_TILESETS_END) {
                    new StringBuffer().append("TILESET -- VISUAL:").append(lineSpacing - 1);
                    resourcePath = soundNames[currentLevel];
                    selectResource(soundNames[currentLevel]);
                    index = lineSpacing - 1 - 1;
                    if (currentLevel == 15) {
                        sprites[index + 58] = createLayer(assetCursor++, 1, false, false);
                        sprites[index + 58].resetPaletteTable();
                        sprites[index + 58].prepareImages(0, 0, -1, -1);
                        sprites[index + 58].releasePixels();
                    } else {
                        sprites[index + 58] = createLayer(assetCursor++, 1, true, true);
                    }

                    sprites[index + 58].setPalette(0);
                } else if (lineSpacing == LOAD_TILESETS_END) {
                    Animation.prepare();
                } else if (lineSpacing < LOAD_MAPS_END) {
                    new StringBuffer().append("MAP -- ").append(lineSpacing - LOAD_MAPS_START);
                    // The map resource is opened and the cursor reset only on the first map step;
                    // later map steps keep reading from it.
                    if (lineSpacing == LOAD_MAPS_START) {
                        resourcePath = levelNames[currentLevel];
                        selectResource(levelNames[currentLevel]);
                        assetCursor = 0;
                    }

                    index = lineSpacing - LOAD_MAPS_START;
                    // Bit index of animSpeeds[currentLevel] says whether map layer index exists;
                    // only then are three entries read, so absent layers consume no entries. For
                    // example, if only bits 0 and 2 are set, layer 2 reads entries 4 to 6 (layer 0
                    // also reads the header entry).
                    if ((animSpeeds[currentLevel] & 1L << index) != 0L) {
                        byte[] imageCount = loadEntryBytes(assetCursor++);
                        Animation.setupLayer(index, imageCount, loadEntryBytes(assetCursor++), loadEntryBytes(assetCursor++), sprites[58], 0, 16, 1, 1);
                        if (index == 0) {
                            // For layer 0 only, a fourth entry is read as the header, and the
                            // camera values come from the first entry's first two shorts.
                            mapHeader = loadEntryBytes(assetCursor++);
                            cameraMinX = readShort(imageCount, 0);
                            cameraMaxX = readShort(imageCount, 2);
                            // Both Y values are the matching X value times 18; for example, shorts
                            // of 20 and 12 give 360 and 216.
                            cameraMinY = cameraMinX * 18;
                            cameraMaxY = cameraMaxX * 18;
                        }
                    }
                } else if (lineSpacing == LOAD_MAPS_END) {
                    releaseResources2();
                    resetCaches();
                    resourcePath = "/9";
                    selectResource("/9");
                    loadLevel(ammo2[currentLevel]);
                    parseBlocks(loadEntryBytes(ammo2[currentLevel] + 1));
                    resourcePath = null;
                    releaseResources();
                } else if (lineSpacing < LOAD_SPRITES_END) {
                    if (lineSpacing == LOAD_SPRITES_START) {
                        resourcePath = "/4";
                        selectResource("/4");
                    }

                    // Sprites 11, 1 and 2 are always freed first, so they are rebuilt for the new
                    // level; other slots that still exist are kept.
                    if ((index = lineSpacing - LOAD_SPRITES_START) == 11) {
                        releaseLayer(index);
                    }

                    if (index == 2 || index == 1) {
                        releaseLayer(index);
                    }

                    // A sprite loads only when parseBlocks set its bit in startTime and its slot
                    // is empty.
                    if ((startTime & 1L << index) != 0L && sprites[index] == null) {
                        // True when the level equals item label 3, 4 or 6; it decides whether
                        // sprite 1 or sprite 2 is built with pre-drawn cell rows.
                        boolean usePirateLayer = currentLevel == itemLabelIds[3] || currentLevel == itemLabelIds[4] || currentLevel == itemLabelIds[6];
                        if (index == 11) {
                            sprites[index] = createLayer(index, 1, false, false);
                            if (currentLevel == 15) {
                                sprites[index].resetPaletteTable();
                            }

                            sprites[index].prepareImages(0, 0, -1, -1);
                            sprites[index].releasePixels();
                        } else if (!usePirateLayer && index == 1) {
                            sprites[index] = createLayer(index, 1, false, false);
                            sprites[index].drawCellRow(0, 8, -1);
                            sprites[index].drawCellRow(0, 2, -1);
                            sprites[index].drawCellRow(0, 111, -1);
                            sprites[index].releasePixels();
                        } else if (usePirateLayer && index == 2) {
                            sprites[index] = createLayer(index, 1, false, false);
                            sprites[index].drawCellRow(0, 10, -1);
                            sprites[index].drawCellRow(0, 2, -1);
                            sprites[index].drawCellRow(0, 5, -1);
                            sprites[index].drawCellRow(0, 124, -1);
                            sprites[index].releasePixels();
                        } else if ((0x1bf65eL & 1L << index) != 0L) {
                            if (exitRequested) {
                                sprites[index] = createLayer(index, 1, true, true);
                            } else {
                                sprites[index] = createLayer(index, 1, false, false);
                                sprites[index].setCacheSlot(1);
                            }
                        } else if (exitRequested) {
                            sprites[index] = createLayer(index, 1, true, true);
                        } else {
                            sprites[index] = createLayer(index, 0, false, false);
                        }
                    }
                } else if (lineSpacing == LOAD_SPRITES_END) {
                    resourcePath = null;
                    releaseResources();
                } else if (lineSpacing != LOAD_PAUSE_STEP) {
                    // Loads this level's animation and animations 1, 6 and 2 from "/3", then
                    // unloads 0; unloading step 4 reverses this.
                    if (lineSpacing == LOAD_SOUNDS_STEP) {
                        Animation.load("/3", attackFrames[currentLevel], false);
                        Animation.load("/3", 1, false);
                        Animation.load("/3", 6, false);
                        Animation.load("/3", 2, false);

                        try {
                            Animation.unload(0);
                        } catch (Exception ignored) {
                            ;
                        }
                    } else if (lineSpacing == LOAD_FINISH_STEP) {
                        buildSpriteTable();
                        finishStage();
                    }
                }
            } else if (lives == 2) {
                switch (lineSpacing) {
                    case 0:
                        releaseResources2();

                        int layer;
                        for (layer = 0; layer < 1; ++layer) {
                            Animation.reset();
                        }

                        releaseLayer(1);
                        releaseLayer(2);
                        releaseLayer(3);
                        releaseLayer(13);
                        releaseLayer(14);
                        releaseLayer(10);
                        releaseLayer(15);
                        releaseLayer(17);
                        releaseLayer(19);
                        releaseLayer(20);
                        releaseLayer(58);
                        setLoadState(true, false);
                        System.gc();

                        for (layer = 0; layer < 21; ++layer) {
                            if (layer != 8 && layer != 5 && layer != 7) {
                                releaseLayer(layer);
                            }
                        }

                        setLoadState(true, false);
                        break;
                    case 1:
                        releaseResources2();
                        break;
                    case 2:
                        for (int pass = 0; pass < 1; ++pass) {
                            Animation.reset();
                        }
                        break;
                    case 3:
                        // Drops the first tileset layer, which map layers referred to.
                        sprites[58] = null;
                        break;
                    case 4:
                        // currentLevel of -1 skips the level's own animation, which was never
                        // loaded.
                        if (currentLevel > -1) {
                            try {
                                Animation.unload(attackFrames[currentLevel]);
                            } catch (Exception ignored) {
                                ;
                            }
                        }

                        try {
                            Animation.unload(1);
                        } catch (Exception ignored) {
                            ;
                        }

                        try {
                            Animation.unload(6);
                        } catch (Exception ignored) {
                            ;
                        }

                        try {
                            Animation.unload(2);
                        } catch (Exception ignored) {
                            ;
                        }

                        Animation.load("/3", 0, false);
                }
            }
        } catch (Exception ignored) {
            ;
        }

        // Once loaded2 is set the counter stays put; between steps the collector runs and the
        // thread sleeps 10 ms.
        if (!loaded2) {
            if (++lineSpacing >= scaleDen) {
                loaded2 = true;
            } else {
                System.gc();

                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {
                    ;
                }
            }
        }
    }

    /**
     * Builds a layer from entry entry of the open resource; when prepare is set it prepares the
     * image for each set bit of imageMask, then releases pixels if release is set too. Callers
     * pass small non-negative masks; for example, mask 1 prepares only image 0 and the loop stops
     * at bit 1.
     */
    private static BitmapFont createLayer(int entry, int imageMask, boolean prepare, boolean release) {
        int entryIndex = entry;
        boolean doPrepare = prepare;
        int mask = imageMask;
        BitmapFont font;
        (font = new BitmapFont()).loadData(loadEntryBytes(entryIndex), 0);
        int bit = 0;

        // Prepares the image for every bit set in the mask.
        while (mask >> bit != 0) {
            if ((mask >> bit & 1) != 0 && doPrepare) {
                font.prepareImages(bit, 0, -1, -1);
            }

            ++bit;
        }

        // Pixels are released only when images were prepared, so unprepared layers keep their data
        // for later preparation.
        if (doPrepare && release) {
            font.releasePixels();
        }

        return font;
    }

    /**
     * Frees a layer's buffers and empties its slot; an empty slot is left as it is, so repeated
     * calls are harmless.
     */
    private static void releaseLayer(int layer) {
        if (sprites[layer] != null) {
            sprites[layer].releaseBuffers();
            sprites[layer] = null;
        }
    }

    /**
     * Parses the block table: a count byte, then per block a tile short, an entry-count byte and
     * two skipped bytes, then entries of type byte, one skipped byte, an optional two-byte payload
     * for types 2 and 3, a command count, and commands of code, argument count and typed
     * arguments. The count is a signed byte, so it must lie between 0 and 127.
     */
    private static void parseBlocks(byte[] data) {
        byte[] bytes = data;
        int start = 0;
        int pos = start + 1;
        short count;
        mapData = new byte[count = (short) bytes[start]][][];
        tileIndices = new short[count];
        blockMaxCodes = new short[count];
        blockStates = new short[count];
        saveData = new byte[count];
        int i = 0;

        int length;
        for (length = blockStates.length; i < length; ++i) {
            blockStates[i] = -1;
        }

        for (int block = 0; block < count; ++block) {
            short maxCode = 0;
            // Positions advance by fixed sizes, so every size in the switches below must match the
            // data or all later fields are misread.
            short tileIndex = readShort(bytes, pos);
            pos += 2;
            tileIndices[block] = tileIndex;
            byte entryCount = bytes[pos++];
            pos += 2;
            mapData[block] = new byte[entryCount][];

            for (int entry = 0; entry < entryCount; ++entry) {
                int entryStart = pos;
                byte entryType = bytes[pos++];
                ++pos;
                short code;
                switch (entryType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        code = readShort(bytes, pos);
                        pos += 2;
                        // Type 3 codes add flag bits to startTime, which decides which sprites the
                        // level loads.
                        startTime |= toFlagBits(code);
                }

                short commandCount = readShort(bytes, pos);
                pos += 2;

                for (int command = 0; command < commandCount; ++command) {
                    code = readShort(bytes, pos);
                    pos += 2;
                    // Signed comparison starting at 0, so negative codes never change the maximum.
                    if (code > maxCode) {
                        maxCode = code;
                    }

                    byte argCount = bytes[pos++];

                    // Skips each argument according to its type.
                    for (int arg = 0; arg < argCount; ++arg) {
                        switch (bytes[pos++] & 255) {
                            case 11:
                            case 12:
                            case 13:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;
                            case 22:
                            case 42:
                                ++pos;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            // Type 39 falls through into 38, taking six bytes in all; unknown
                            // types take no extra bytes.
                            case 39:
                                pos += 2;
                            case 38:
                            case 125:
                                pos += 2;
                                pos += 2;
                                break;
                            case 101:
                            case 102:
                            case 103:
                            case 105:
                            case 109:
                            case 124:
                            case 128:
                            case 129:
                            case 130:
                            case 141:
                                pos += 2;
                                break;
                            case 199:
                                pos += 2;
                                pos += 2;
                                pos += 2;
                        }
                    }
                }

                // The entry spans from its type byte to the end of its last command.
                int entryLength = pos - entryStart;
                // Two spare bytes at the end receive the command offset that loadBlock writes.
                mapData[block][entry] = new byte[entryLength + 2];
                System.arraycopy(bytes, entryStart, mapData[block][entry], 0, entryLength);
            }

            blockMaxCodes[block] = maxCode;
        }
    }

    /**
     * Returns the first block whose tile equals tile, or -1 if none does; parseBlocks must have
     * run first.
     */
    static int findBlockIndex(int tile) {
        int i = 0;

        for (int length = tileIndices.length; i < length; ++i) {
            if (tileIndices[i] == tile) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True if any block has been loaded (bit 1) but lacks bit 2; parseBlocks must have run first.
     */
    static boolean hasPendingBlocks() {
        int i = 0;

        for (int length = tileIndices.length; i < length; ++i) {
            if ((saveData[i] & 1) != 0 && (saveData[i] & 2) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Activates block block: marks it loaded, spawns or reinserts units from type 2 and 3 entries,
     * and stores each entry's command offset in its last two bytes.
     */
    static void loadBlock(int block) {
        boolean specialLevel = currentLevel == itemLabelIds[3] || currentLevel == itemLabelIds[4] || currentLevel == itemLabelIds[6];
        setLoadState(false, specialLevel);
        byte[][] entries = mapData[block];
        // State 0 replaces the -1 set by parseBlocks.
        blockStates[block] = 0;
        saveData[block] |= 1;
        int count = entries.length;
        if (!hasLoadedBlock) {
            hasLoadedBlock = true;
        }

        for (int i = 0; i < count; ++i) {
            byte[] entry = entries[i];
            byte type = entry[0];
            // Commands start at offset 4, right after the count, when an entry has no payload;
            // types 2 and 3 carry two more bytes, so theirs start at 6.
            int offset = 4;
            switch (type) {
                case 2: {
                    short id = readShort(entry, 2);
                    Unit unit;
                    // Reinserts the cached unit only if attribute bit 4096 is clear, its kind is
                    // not 2, and it is not the boss actor.
                    if ((unit = (Unit) cache.get(new Integer(id))) != null && (unit.attributes[4] & 4096) == 0 && (unit.kind != 3 || unit != Unit.bossActor) && unit.kind != 2) {
                        Unit.insertIntoWorld(unit);
                    }

                    if ((unit = Unit.findEntity(id, false)) != null) {
                        (unit).activateAlt();
                    }

                    offset = 6;
                    break;
                }
                case 3:
                    // Spawns only while bit 2 is clear, so a block with that bit set does not
                    // spawn again.
                    if ((saveData[block] & 2) == 0) {
                        short[] params = new short[16];
                        params[7] = readShort(entry, 2);
                        params[8] = 80;
                        Unit spawned = Unit.registerSprite(params, 0, 0, 0, 0, 0);
                        // Overwrites the entry's id with the spawned unit's team id, so later
                        // reads of these bytes get the team id rather than the original code.
                        writeShort(entry, 2, (short) spawned.teamId);
                        spawned.addFlags(32768);
                    }

                    offset = 6;
            }

            writeShort(entry, entry.length - 2, (short) offset);
        }

    }

    /**
     * Runs scripts until no block is pending, with draining set while the loop runs; the loop ends
     * only when runScripts sets bit 2 on every loaded block.
     */
    private static void drainBlocks() {
        draining = true;

        while (hasPendingBlocks()) {
            runScripts();
        }

        draining = false;
    }

    private static boolean draining;

}
