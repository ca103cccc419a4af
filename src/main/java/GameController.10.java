/*
 * Collects static helpers for a MIDP canvas that share global state: key-state buffers with action
 * lookup, 8.8 fixed-point and table-driven trigonometry, square root and geometry, an index sort,
 * a reader for packed resource files, and thin wrappers over Graphics. Resource reads follow one
 * path: openResource opens part 0 and reads its offset table, then loadEntryBytes goes through
 * readEntry and seekEntry, which map an entry offset to a numbered part file and a position in it.
 * Every method works on static fields, so calls are not independent. The lookup tables (intsA,
 * intsB) and gridCells must be filled before sin, sqrt or Rectref run.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements Bounds, Layout, Runnable {
    public static int stateValue;
    private static String dialogText;
    private static String platformName;
    public static boolean soundEnabled;
    public static boolean vibrateOn;
    static boolean invertFlag;
    private static Animation currentTile;
    static int comboTimer;
    private static short[] gaugeData;
    public static int score;
    private static int[] itemLabelIds;
    private static int[] cosTable;
    private static int[] hitBoxes;
    private static String appVersion;
    private static Animation[] particles;
    static int[] colorTable;
    static Hashtable cache;
    static short[][] commandTable;
    static short searchlen;
    private static long startTime;
    public static boolean debugMode;
    private static Image[] images;
    public static BitmapFont[] sprites;
    private static String resourcePath2;
    private static long lastTime;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;

    private static int screenWidth = 240;
    private static int screenHeight = 320;

    private static Display display;
    static MIDlet silverballMIDlet;

    /**
     * Looks the key code up first in keyToAction and then in softKeyMap. It returns 0 when neither
     * table maps it, or when keyToAction is still null.
     */
    private static byte key2act(int key) {
        Integer integer = new Integer(key);
        if (keyToAction != null) {
            Integer integer1;
            if ((integer1 = (Integer) keyToAction.get(integer)) != null)
                return integer1.byteValue();
            if ((integer1 = (Integer) softKeyMap.get(integer)) != null)
                return integer1.byteValue();
        }
        return 0;
    }

    /**
     * Does nothing until both buffers exist. It then zeroes the first keyCount entries of each.
     */
    public static void clearKeyStates() {
        if (recordBuffer == null || readBuffer == null)
            return;
        for (int i = 0; i < keyCount; i++)
            recordBuffer[i] = readBuffer[i] = 0;

    }

    /**
     * A positive entry in recordBuffer means the key is held. A value of exactly 1 marks the first
     * frame, and a negative value marks a release.
     */
    public static boolean isKeyPressed(int keyCode) {
        return recordBuffer[keyCode] > 0;
    }

    // Returns the highest key index in the released state, or -1 if none.
    private static int findReleasedKey() {
        // Scans downward from keyCount - 1, so the highest released index wins when several keys
        // were released.
        int i = keyCount;
        do {
            if (--i < 0)
                break;
            if (recordBuffer[i] < 0)
                return i;
        } while (true);
        return -1;
    }

    public static boolean isKeyJustPressed(int keyCode) {
        return recordBuffer[keyCode] == 1;
    }

    public static boolean isKeyJustReleased(int i) {
        return recordBuffer[i] < 0;
    }

    /**
     * Per-key state arrays indexed by key number, with keyCount entries used.
     */
    private static byte recordBuffer[],
            readBuffer[];
    private static Hashtable keyToAction;
    private static Hashtable softKeyMap;
    private static int keyCount = 25;
    /**
     * Resolution of the lazily built angle table in jrad2deg. A ratio of 1.0 between the smaller
     * and larger vector component maps to index 256.
     */
    private static int tableSize = 256;
    private static Random random;

    /**
     * Stride and cursor for sortIndices. The sort reads value j at lineY[j * pixelCursor], and
     * sortIndices sets the stride to 1.
     */
    private static int pixelCursor;
    private static int byteCursor;
    private static int moveDir[];
    private static int lineY[];
    // sine lookup table for the first quarter turn
    private static int intsA[];
    // square root lookup table
    private static int intsB[];
    private static int angleTable[];
    /**
     * Angle units: angle360 is one full turn, and sin masks with angle360 - 1, so it must be a
     * power of two.
     */
    static int angle90;
    private static int angle180;
    private static int angle270;
    static int angle360;
    /**
     * Output of Rectref: row 0 holds the first clipped end point and row 1 the second.
     */
    private static int gridCells[][];

    private static InputStream dataStream;
    private static String loadingText;
    /**
     * recordId is the part number of the open stream. recordCount is the byte size of part 0, used
     * as the span of each part when mapping offsets.
     */
    private static int recordId;
    private static int recordCount;
    /**
     * Absolute entry offsets read from the header of part 0. layoutHeight tracks the current read
     * position within the open part.
     */
    private static int resourceOffsets[];
    private static InputStream dataStream2;
    private static int loaderMode;
    private static byte layoutData[];
    private static int bytePosition;
    private static int layoutHeight;
    static int counter;
    private static byte dataBlocks[][];
    private static byte[] dataBlock;


    // Rounds an 8.8 fixed-point value to an integer.
    static final int round8(int i) {
        // Adds one half before shifting, e.g. 384 (1.5) gives (384 + 128) >> 8 = 2.
        return i + 128 >> 8;
    }

    static int randomInRange(int i, int j) {
        // For i < j the result lies in [i, j), taken as the absolute random value modulo the span.
        // Equal bounds return j without touching random.
        if (j != i) {
            int r;
            if ((r = random.nextInt()) < 0)
                r = -r;
            return i + r % (j - i);
        } else
            return j;
    }


    static int sin(int degrees) {
        if (degrees < 0)
            degrees = -degrees;
        // The mask wraps the angle into one turn. Each quadrant then maps onto the quarter-turn
        // table by symmetry, so intsA needs angle90 + 1 entries.
        if ((degrees = degrees & angle360 - 1) <= angle90)
            return intsA[degrees];
        if (degrees < angle180)
            return -intsA[angle180 - degrees];
        if (degrees <= angle270)
            return -intsA[degrees - angle180];
        else
            return intsA[angle360 - degrees];
    }

    private static int tan(int degrees) {
        int degreeSin;
        // A zero sine would divide by zero, so Integer.MAX_VALUE is returned instead. Otherwise
        // the value is sin(angle90 - degrees) scaled by 256 and divided by sin(degrees).
        if ((degreeSin = sin(degrees)) == 0)
            return 2147483647;
        else
            return (sin(angle90 - degrees) << 8) / degreeSin;
    }

    // Binary search for the angle in [i, j] whose tangent matches k.
    private static int findTanAngle(int i, int j, int k) {
        // Halves the interval until i and j are adjacent, keeping the half chosen by comparing k
        // with tan at the midpoint. It then picks j if k is at least tan(j).
        while (i + 1 < j) {
            int l;
            if (k > tan(l = i + j >> 1))
                i = l;
            else
                j = l;
        }
        if (k >= tan(j))
            return j;
        else
            return i;
    }

    // Angle of the vector (x, y), using a lazily built arctangent table.
    static int jrad2deg(int x, int y) {
        // Built once on first call. Because tableSize is positive, entry i > 0 comes from a search
        // over [0, angle90] with key i, and entry 0 is 0.
        if (angleTable == null) {
            angleTable = new int[tableSize + 1];
            for (int i = 0; i < tableSize + 1; i++) {
                angleTable[i] = tableSize > 0 ? i > 0 ? findTanAngle(0, angle90, i * tableSize / tableSize) : i == 0 ? 0 : findTanAngle(angle270, angle360, i * tableSize / tableSize)
                        : tableSize == 0 ? i > 0 ? angle90 : i == 0 ? 0 : angle270
                        : i > 0 ? findTanAngle(angle90, angle180, i * tableSize / tableSize) : i == 0 ? angle180 : findTanAngle(angle180, angle270, i * tableSize / tableSize);
            }
        }
        // The axes are handled separately, which also keeps the divisions below from dividing by
        // zero.
        if (x == 0)
            if (y > 0)
                return angle90;
            else if (y == 0)
                return 0;
            else
                return angle270;
        // Each octant divides the smaller component by the larger, so the index stays within
        // 0..tableSize. The result is the table angle mirrored into the right quadrant. For
        // example, x = 10, y = 5 reads angleTable[128].
        if (x > 0) {
            if (y >= 0)
                if (x >= y)
                    return angleTable[y * tableSize / x];
                else
                    return angle90 - angleTable[x * tableSize / y];
            y = -y;
            if (x >= y)
                return angle360 - angleTable[y * tableSize / x];
            else
                return angle270 + angleTable[x * tableSize / y];
        }
        x = -x;
        if (y >= 0)
            if (x >= y)
                return angle180 - angleTable[y * tableSize / x];
            else
                return angle90 + angleTable[x * tableSize / y];
        y = -y;
        if (x >= y)
            return angle180 + angleTable[y * tableSize / x];
        else
            return angle270 - angleTable[x * tableSize / y];
    }

    static int sqrt(int i) {
        // Each branch shifts i right by an even count 2n and scales the table entry by 2^n. This
        // keeps the index within 0..255, and for i >= 256 at least 64. For example, 1048576 reads
        // intsB[64] << 3. Negative input returns 0.
        if (i >= 65536) {
            if (i >= 16777216) {
                if (i >= 0x10000000) {
                    if (i >= 0x40000000)
                        return intsB[i >> 24] << 8;
                    else
                        return intsB[i >> 22] << 7;
                }
                if (i >= 0x4000000)
                    return intsB[i >> 20] << 6;
                else
                    return intsB[i >> 18] << 5;
            }
            if (i >= 1048576) {
                if (i >= 4194304)
                    return intsB[i >> 16] << 4;
                else
                    return intsB[i >> 14] << 3;
            }
            if (i >= 0x40000)
                return intsB[i >> 12] << 2;
            else
                return intsB[i >> 10] << 1;
        }
        if (i >= 256) {
            if (i >= 4096) {
                if (i >= 16384)
                    return intsB[i >> 8];
                else
                    return intsB[i >> 6] >> 1;
            }
            if (i >= 1024)
                return intsB[i >> 4] >> 2;
            else
                return intsB[i >> 2] >> 3;
        } else if (i >= 0)
            return intsB[i] >> 4;
        else
            return 0;
    }

    // Tests segment (i, j)-(k, l) against segment (i1, j1)-(k1, l1):
    // 0 = no intersection, 1 = intersection, -1 = collinear overlap.
    static int segmentsIntersect(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // Products of differences are taken in long so that two int differences cannot overflow
        // when multiplied.
        long dx1 = k - i;
        long dx2 = i1 - k1;
        int maxX;
        // After this step k holds the smaller x of the first segment and maxX the larger. That
        // gives the x-range for the bounding-box rejection against the second segment.
        if (dx1 < 0L) {
            maxX = i;
        } else {
            maxX = k;
            k = i;
        }
        if (dx2 > 0L) {
            if (maxX < k1 || i1 < k)
                return 0;
        } else if (maxX < i1 || k1 < k)
            return 0;
        long dy1 = l - j;
        long dy2 = j1 - l1;
        int minY;
        // Likewise l becomes the larger y of the first segment and minY the smaller.
        if (dy1 < 0L) {
            minY = l;
            l = j;
        } else {
            minY = j;
        }
        if (dy2 > 0L) {
            if (l < l1 || j1 < minY)
                return 0;
        } else if (l < j1 || l1 < minY)
            return 0;
        long ox = i - i1;
        long oy = j - j1;
        // numA and numB are the two parameter numerators scaled by denom. Both must lie between 0
        // and denom, with the bounds flipped when denom is negative, for the crossing to fall on
        // both segments.
        long numA = dy2 * ox - dx2 * oy;
        long denom;
        if ((denom = dy1 * dx2 - dx1 * dy2) > 0L) {
            if (numA < 0L || numA > denom)
                return 0;
        } else if (numA > 0L || numA < denom)
            return 0;
        long numB = dx1 * oy - dy1 * ox;
        if (denom > 0L) {
            if (numB < 0L || numB > denom)
                return 0;
        } else if (numB > 0L || numB < denom)
            return 0;
        // A zero denominator reaches this point only when both numerators are zero, i.e. the
        // segments are parallel and on one line with overlapping boxes.
        if (denom == 0L)
            return -1;
        return 1;
    }

    // Returns the indices of ai sorted by ascending value.
    static int[] sortIndices(int ai[], int i) {
        // The returned array is the shared moveDir buffer. It is reused when the length matches,
        // so the next call overwrites it. For example, ai = {30, 10, 20} gives {1, 2, 0}.
        pixelCursor = 1;
        byteCursor = 0;
        lineY = ai;
        int n = ai.length / pixelCursor;
        if (moveDir != null && moveDir.length != n) {
            moveDir = null;
            System.gc();
        }
        if (moveDir == null)
            moveDir = new int[n];
        for (int j = 0; j < n; j++)
            moveDir[j] = j;

        quickSortIndices(0, n - 1);
        return moveDir;
    }

    /**
     * Hole-based partition: the pivot index is lifted out, and elements are moved into the hole
     * from alternate ends until the cursors meet. The left part is sorted by recursion and the
     * right part by looping, which bounds stack depth for that side.
     */
    private static void quickSortIndices(int i, int j) {
        do {
            int k = i;
            int l = j;
            int pivot = moveDir[i];
            int i1 = lineY[pivot * pixelCursor];
            do {
                if (i >= j)
                    break;
                for (; lineY[moveDir[j] * pixelCursor] >= i1 && i < j; j--) ;
                if (i != j)
                    moveDir[i++] = moveDir[j];
                for (; lineY[moveDir[i] * pixelCursor] <= i1 && i < j; i++) ;
                if (i != j)
                    moveDir[j--] = moveDir[i];
            } while (true);
            // The pivot lands where the cursors met. Everything left of it has a value no greater
            // than the pivot, and everything right of it a value no smaller.
            moveDir[i] = pivot;
            int mid = i;
            j = l;
            if (k < mid)
                quickSortIndices(k, mid - 1);
            if (j <= mid)
                return;
            i = mid + 1;
        } while (true);
    }

    // 8.8 fixed-point multiply
    static final int ml(int i, int j) {
        // Widened to long so the product cannot overflow before the shift, with rounding by one
        // half. For example, ml(384, 512) = (196608 + 128) >> 8 = 768, i.e. 1.5 × 2.0 = 3.0.
        return (int) (((long) i * (long) j + 128L) >> 8);
    }

    // 8.8 fixed-point divide, rounded
    static final int md(int i, int j) {
        // Computes twice the quotient, adds one and halves, rounding to nearest. For example,
        // md(768, 512): (768 << 9) / 512 = 768, plus 1, then >> 1 gives 384 (1.5).
        return (int) (((long) i << 8 << 1) / (long) j + 1L) >> 1;
    }

    // Clips the line through (i, j)-(k, l) to the rectangle (i1, j1, k1, l1) and stores
    // the end points in gridCells; returns 0 if it misses, 2 for a single point, else 4.
    static int Rectref(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        // The rectangle is given as origin (i1, j1) with size k1 by l1, so its far edges are
        // computed first.
        int right = i1 + k1;
        int bottom = j1 + l1;
        int x0;
        int y0;
        int x1;
        int y1;
        // Equal x coordinates mean a vertical line. It is kept only if x lies inside the
        // rectangle, and then spans its full height.
        if (i - k == 0) {
            if (k < i1 || k > right)
                return 0;
            x0 = k;
            y0 = j1;
            x1 = x0;
            y1 = bottom;
        } else {
            int slope;
            if ((slope = md(j - l, i - k)) == 0) {
                if (l < j1 || l > bottom)
                    return 0;
                x0 = i1;
                y0 = l;
                x1 = right;
                y1 = y0;
            } else {
                // offset is the line's y-intercept, l - slope·k, with the slope in 8.8 from md.
                int offset = -ml(slope, k) + l;
                x0 = i1;
                // If the line leaves the rectangle vertically at the left edge, y is clamped to
                // the edge it crosses and x is solved back from the line equation. The x-range
                // check then decides whether the line misses.
                if ((y0 = ml(slope, x0) + offset) < j1 || y0 > bottom) {
                    y0 = y0 < j1 ? j1 : bottom;
                    if ((x0 = md(offset - y0, -slope)) < i1 || x0 > right)
                        return 0;
                }
                x1 = right;
                if ((y1 = ml(slope, x1) + offset) < j1 || y1 > bottom) {
                    y1 = y1 < j1 ? j1 : bottom;
                    if ((x1 = md(offset - y1, -slope)) < i1 || x1 > right)
                        return 0;
                }
            }
        }
        gridCells[0][0] = x0;
        gridCells[0][1] = y0;
        gridCells[1][0] = x1;
        gridCells[1][1] = y1;
        // Returns 2 when both clipped end points coincide, as when the line only touches a corner.
        return x0 != x1 || y0 != y1 ? 4 : 2;
    }

    private static void openResource(String s) {
        // Opening the same file again while a stream is open keeps the current stream and
        // position.
        if (dataStream != null && s != null && s.compareTo(loadingText) == 0)
            return;
        loaderMode = 1;
        openStream(s, 0, null, 0);
    }

    // Opens the resource file or its numbered continuation part; part 0 starts with the entry offset table.
    private static InputStream openStream(String s, int i, byte[] bytes, int offset) {
        layoutData = null;
        bytePosition = 0;
        if (dataStream != null)
            if (s != null && s.compareTo(loadingText) == 0) {
                if (recordId == i)
                    return dataStream;
                closeStream();
            } else {
                closeResource();
            }
        if (dataStream == null)
            try {
                if (i > 0)
                    s = (new StringBuffer()).append(s).append(".").append(i).toString();
                InputStream inputstream = getResourceStream(s);
                recordId = i;
                inputstream.markSupported();
                if (i == 0) {
                    loadingText = s;
                    // The size of part 0 becomes the span used to map offsets to parts. The header
                    // is a little-endian 16-bit count followed by that many little-endian 32-bit
                    // offsets.
                    recordCount = inputstream.available();
                    int j = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8);
                    inputstream.available();
                    resourceOffsets = new int[j];
                    for (int k = 0; k < j; k++) {
                        int l = (inputstream.read() & 0xff) + ((inputstream.read() & 0xff) << 8) + ((inputstream.read() & 0xff) << 16) + ((inputstream.read() & 0xff) << 24);
                        resourceOffsets[k] = l;
                    }
                    // The first offset is where entry data starts, which equals the header length,
                    // so the position counter begins just past the table.
                    layoutHeight = resourceOffsets[0];
                } else {
                    layoutHeight = 0;
                }
                dataStream = inputstream;
            } catch (Throwable throwable) {
            }
        return dataStream;
    }

    private static void closeStream() {
        try {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Throwable throwable) {
                }
                dataStream = null;
                // dataStream2 is cleared along with the primary stream, so readByte and readBytes
                // need it reassigned before use.
                dataStream2 = null;
            }
        } catch (Throwable throwable1) {
        }
    }

    private static void closeResource() {
        closeStream();
        loadingText = null;
        resourceOffsets = null;
    }

    // Positions the stream at entry i and returns the entry's length.
    private static int seekEntry(int i) {
        int j = resourceOffsets[i];
        // One byte less than the offset difference, because each entry begins with a one-byte
        // header that is read into counter.
        int size = resourceOffsets[i + 1] - j - 1;
        int k = 0;
        try {
            // Reduces the absolute offset to a part number and a position in it. For example, with
            // recordCount 1000, offset 2500 gives part 2, position 500.
            for (; j > recordCount; j -= recordCount) {
                k++;
            }

            InputStream inputstream;
            (inputstream = openStream(loadingText, k, null, 0)).available();
            // Streams only move forward. When the current position is already past the target, the
            // part is reopened from its start before skipping.
            if (layoutHeight > j) {
                closeStream();
                inputstream = openStream(loadingText, k, null, 0);
            }
            inputstream.skip(j - layoutHeight);
            // The header byte is stored in counter, reduced by 127 when it is 127 or more.
            if ((counter = (byte) inputstream.read() & 0xff) >= 127)
                counter -= 127;
            layoutHeight = j + 1;
        } catch (Throwable throwable) {
        }
        return size;
    }

    private static byte[] readEntry(String s, int i, boolean flag) {
        byte abyte0[] = null;
        openResource(s);
        try {
            int j = seekEntry(i);
            InputStream stream;
            int k1 = (stream = dataStream).available();
            int pos = 0;

            abyte0 = new byte[j];
            // Reads at most what the current part reports available. When that runs out, it opens
            // the next numbered part and continues until the entry length is filled. On failure
            // the partly filled array is returned.
            while (j > 0) {
                int l1 = readChunk(stream, abyte0, pos, Math.min(j, k1));
                pos += l1;
                layoutHeight += l1;

                if ((j -= l1) == 0 || l1 == -1)
                    return abyte0;
                k1 = (stream = openStream(s, recordId + 1, null, 0)).available();
            }
        } catch (Throwable throwable) {
        }
        return abyte0;
    }

    private static int readChunk(InputStream inputstream, byte abyte0[], int i, int j) {
        try {
            // A read failure is reported as -1, like end of stream.
            return inputstream.read(abyte0, i, j);
        } catch (Exception exception) {
        }
        return -1;
    }

    static final void Resource(String s) {
        openResource(s);
    }

    private static InputStream getResourceStream(String s) {
        InputStream inputstream = null;
        // Mode 1 loads the name through Class.getResourceAsStream. Mode 2 and unknown modes yield
        // null.
        if (loaderMode == 3)
            inputstream = new ByteArrayInputStream((null), 0, ((byte[]) (null)).length);
        else if (loaderMode != 2)
            if (loaderMode == 1)
                inputstream = "".getClass().getResourceAsStream(s);
        return (inputstream);
    }

    private static void releaseResources() {
        closeResource();
        if (loaderMode == 3)
            layoutData = null;
        // Requests collection after dropping the stream and offset table, to free memory on the
        // device.
        System.gc();
    }

    static final byte[] loadEntryBytes(int i) {
        return readEntry(loadingText, i, false);
    }

    private static int readByte() {
        int value = 0;
        try {
            // Reads from dataStream2, not the primary stream. A read failure yields 0, and the
            // position counter advances in either case.
            value = dataStream2.read();
        } catch (Exception exception) {
        }
        layoutHeight++;
        return value;
    }

    private static int readBytes(byte abyte0[], int i, int j) {
        int k = 0;
        int remaining = j;
        try {
            while (remaining > 0) {
                int read = dataStream2.read(abyte0, k, remaining);
                remaining -= read;
                k += read;
            }
        } catch (Exception exception) {
        }
        // The requested length j is always counted and returned, whatever the loop managed to
        // read.
        layoutHeight += j;
        return j;
    }

    private static Object loadObject(int i) {
        // Reads entry i fully into memory and parses it from a byte array stream through
        // readObject.
        return readObject(new ByteArrayInputStream(loadEntryBytes(i)));
    }

    static String getUtf8String(int i) {
        // Indexes past the loaded blocks and failed UTF-8 decoding both yield an empty string.
        if (i >= dataBlocks.length) {
            return "";
        }
        try {
            return new String(dataBlocks[i], "UTF-8");
        } catch (Exception _ex) {

            return "";
        }
    }

    private static void color(int i, int j, int k) {
        // Forces the alpha byte fully opaque. The components are not masked, so each must be
        // within 0..255.
        screenGraphics.setColor(0xff000000 | i << 16 | j << 8 | k);
    }

    private static void setGraphicsRgb(Graphics graphics, int i, int j, int k) {
        graphics.setColor(i << 16 | j << 8 | k);
    }

    static final int clipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int clipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int clipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void Clip(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClip(Graphics graphics, int i, int j, int k, int l) {
        graphics.setClip(i, j, k, l);
    }

    static final boolean Not(Graphics graphics) {
        // Reports whether a Graphics target is available.
        if (graphics != null) {
            return true;
        } else {
            return false;
        }
    }


    static final void line(Graphics graphics, int i, int j, int k, int l) {
        graphics.drawLine(i, j, k, l);
    }

    static final void fillRect(Graphics graphics, int i, int j, int k, int l) {
        graphics.fillRect(i, j, k, l);
    }

    static final void drawRect(Graphics graphics, int i, int j, int k, int l) {
        graphics.drawRect(i, j, k, l);
    }

    static final void fillArc(Graphics graphics, int i, int j, int k, int l, int i1, int j1) {
        graphics.fillArc(i, j, k, l, i1, j1);
    }

    static final void drawArc(Graphics graphics, int i, int j, int k, int l, int i1, int j1) {
        graphics.drawArc(i, j, k, l, i1, j1);
    }

    static final void drawImage(Graphics graphics, Image image1, int i, int j) {
        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (i, j) is the image's top-left corner.
            // Drawing errors are ignored.
            graphics.drawImage(image1, i, j, 20);
        } catch (Exception exception) {
            return;
        }
    }

    static final void fillTriangle(Graphics graphics, int i, int j, int k, int l, int i1, int j1, boolean flag) {
        // Draws the three edges as lines before the fill, so the outline is also drawn.
        line(graphics, i, j, k, l);
        line(graphics, i, j, i1, j1);
        line(graphics, i1, j1, k, l);
        graphics.fillTriangle(i, j, k, l, i1, j1);
    }

    static final Image createImage(int[] buffer, int width, int height, boolean processAlpha) {

        return Image.createRGBImage(buffer, width, height, processAlpha);
    }

    private static void drawRgb(Graphics graphics, int[] ai, int i, int j, int k, int l, int i1,
                                int j1, boolean flag, boolean flag1, int k1, int l1, boolean flag2) {
        // The back buffer is clipped to the screen size. Other targets are clipped to the far
        // corner of their current clip rectangle.
        if (graphics == backBuffer) {
            int srcX = 0 % j;
            int srcY = 0 / j;
            drawRgbClipped(graphics, screenWidth, screenHeight, ai, j, srcX, srcY, k, l, i1, j1, true);
            return;
        }
        drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), ai, j, 0 % j, 0 / j, k, l, i1, j1, true);
    }

    // Draws RGB data in untranslated coordinates; on the back buffer the area is clipped to i x j first.
    private static void drawRgbClipped(Graphics graphics, int i, int j, int k[], int l, int i1, int j1, int k1, int l1, int i2, int j2, boolean flag) {
        // The translation is removed so that clipping works in absolute coordinates.
        int k2 = graphics.getTranslateX();
        int l2 = graphics.getTranslateY();
        graphics.translate(-k2, -l2);
        int x = k1 + k2;
        int y = l1 + l2;
        int offset = i1 + j1 * l;
        if (graphics == backBuffer) {
            if (x >= i || x + i2 <= 0 || y >= j || y + j2 <= 0) {
                return;
            }
            // Clipping the left or top edge advances the array offset by the cut columns or rows,
            // and shrinks the width or height to match. For example, x = -5 adds 5 to offset,
            // subtracts 5 from the width and sets x to 0.
            if (x <= 0) {
                offset -= x;
                i2 += x;
                x = 0;
            }
            if (x + i2 >= i)
                i2 = i - x;
            if (y + j2 >= j)
                j2 = j - y;
            if (y <= 0) {
                offset -= y * l;
                j2 += y;
                y = 0;
            }
        }
        graphics.drawRGB(k, offset, l, x, y, i2, j2, flag);
        graphics.translate(k2, l2);
    }


    static final boolean platformRequest(String s) {
        try {
            // Any exception from the request is reported as false.
            return silverballMIDlet.platformRequest(s);
        } catch (Exception exception) {
            return false;
        }
    }

    static int putByte(byte[] data, int size, byte value) {
        // Writes at index size and returns the next free index, so calls can be chained to append
        // bytes.
        data[size++] = (value);
        return (size);
    }


}
