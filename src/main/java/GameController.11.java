/*
 * Reads binary resource data from input streams (little-endian integers, typed and nested arrays,
 * and string tables of end offsets plus a byte block), keeps single-record byte blobs in record
 * stores, and draws clipped solid fills and gradients on a Canvas. The current string table lives
 * in the static fields entryCount, cosTable2 and dataBlock: loadTable fills them, getString reads
 * from them, clearTable empties them, and appendResource uses all three to build a merged table.
 * Every read helper adds to bytesRead. cacheColor must run before drawCachedRect, because the fill
 * only draws the buffer that cacheColor chose. The pointer callbacks do nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameController extends Canvas implements Bounds, Layout, Runnable {

    public static int count;

    private static int[] hitBoxes;

    private static int[] attackFrames;

    private static boolean exiting;

    private static long startTime;

    private static String infoText;

    private long elapsedTime2;

    private static long lastFrameTime;

    private static boolean resetRequested;

    static MIDlet midlet;

    private static Random random;

    private static InputStream dataStream;

    /**
     * Running count of bytes taken by the read helpers; readFully adds the requested length even
     * if the stream delivered fewer bytes.
     */
    private static int bytesRead;

    /**
     * Number of entries in the current string table, whose offsets array has entryCount + 1 slots.
     */
    private static int entryCount;

    /**
     * Charset name used by getString; the value "UTF-8" sends decoding through decodeUtf8 instead
     * of the String constructor.
     */
    private static String encoding;

    private static byte[] dataBlock;

    /**
     * End offsets of the string table: slot 0 stays 0 and entry i spans cosTable2[i] to
     * cosTable2[i + 1] within dataBlock.
     */
    private static int[] cosTable2;

    /**
     * Open store during loadRecord or saveRecord; closeStore sets it back to null.
     */
    private static RecordStore recordStore;

    private static int cacheIndex;

    /**
     * Colours held by the fill cache, parallel to cacheBuffers; only one slot is ever created.
     */
    private static int[] cacheKeys;

    private static int[][] cacheBuffers;

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit length,
    // low bits select the array kind (byte, short, int or nested arrays).
    private static Object readValue(InputStream inputStream) {
        Object result = null;
        try {
            int headerByte;
            // Example: header 0x2A gives type 2, the 16-bit length flag and kind 2, so an int
            // array of 32-bit values is read.
            int type = (headerByte = readUnsignedByte(inputStream)) >> 4;
            int encoding = headerByte & 7;
            int length;
            if ((headerByte & 8) != 0) {
                length = readShort(inputStream);
            } else {
                length = readUnsignedByte(inputStream);
            }

            switch (encoding) {
                case 0:
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; i++) {
                        byteArray[i] = (byte) readUnsignedByte(inputStream);
                    }
                    result = byteArray;
                    break;

                case 1:
                    short[] shortArray = new short[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            // The byte is sign-extended through the byte cast, so 0xFF is stored
                            // as -1.
                            shortArray[i] = (byte) readUnsignedByte(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            shortArray[i] = (short) readShort(inputStream);
                        }
                    }
                    result = shortArray;
                    break;

                case 2:
                    int[] intArray = new int[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (byte) readUnsignedByte(inputStream);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = (short) readShort(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            intArray[i] = readInt(inputStream);
                        }
                    }
                    result = intArray;
                    break;

                // Kinds 3 to 7 end up here: the low two bits pick byte, short or int elements,
                // type 2 builds a 2-D array and any other type a 3-D one, and each element is a
                // full header-prefixed value read recursively.
                default:
                    Object[] objArray;
                    switch (encoding & 3) {
                        case 0:
                            if (type == 2) {
                                objArray = (Object[]) new byte[length][];
                            } else {
                                objArray = (Object[]) new byte[length][][];
                            }
                            break;

                        case 1:
                            if (type == 2) {
                                objArray = (Object[]) new short[length][];
                            } else {
                                objArray = (Object[]) new short[length][][];
                            }
                            break;

                        default:
                            if (type == 2) {
                                objArray = (Object[]) new int[length][];
                            } else {
                                objArray = (Object[]) new int[length][][];
                            }
                            break;
                    }

                    for (int i = 0; i < length; i++) {
                        objArray[i] = readValue(inputStream);
                    }
                    result = objArray;
                    break;
            }

        } catch (Exception exception) {
        }

        return result;
    }

    private static int readUnsignedByte(InputStream inputStream) throws IOException {
        int i;
        if ((i = inputStream.read()) >= 0) {
            bytesRead++;
        }
        return i;
    }

    /**
     * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234; the result is 0 to 65535,
     * and callers cast to short when they need a sign.
     */
    private static int readShort(InputStream inputStream) throws IOException {
        return readUnsignedByte(inputStream) & 0xff | (readUnsignedByte(inputStream) & 0xff) << 8;
    }

    /**
     * Four bytes, least significant first, so bytes 01 00 00 80 give 0x80000001.
     */
    private static int readInt(InputStream inputStream) throws IOException {
        return readUnsignedByte(inputStream) & 0xFF | (readUnsignedByte(inputStream) & 0xFF) << 8 |
                ((readUnsignedByte(inputStream) & 0xFF) << 16 | (readUnsignedByte(inputStream) & 0xFF) << 24);
    }

    private static int readFully(InputStream inputStream, byte[] byteArray, int offset, int length) {
        int i = 0;
        int j = length;
        try {
            int k;
            while (j > 0) {i += (k = inputStream.read(byteArray, i, j)); j -= k;
            }
        } catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Maps language ids 0 to 17 to two-letter codes; any other id returns null.
     */
    private static String getLanguageCode(int languageId) {

        switch (languageId) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
            default:
                return null;
        }
    }

    // Loads string table 0 and the table at newIndex and joins them into one table.
    private static void appendResource(String name, int oldIndex, int newIndex) {

        int oldCount;
        clearTable();
        selectResource(name);

        // The first table read is record 0; its count, offsets and data are saved before
        // clearTable wipes the shared fields for the second load.
        loadTable(new ByteArrayInputStream(loadRecordStream(0)));
        int oldEntryCount = entryCount;
        int[] oldOffsets = cosTable2;

        byte[] oldData = dataBlock;
        clearTable();
        loadTable(new ByteArrayInputStream(loadRecordStream(newIndex)));

        oldCount = entryCount;
        int[] newOffsets = cosTable2;
        byte[] newData = dataBlock;

        // Shifts every end offset of the second table by the byte length of the first table.
        // Example: first offsets [0,3,7], second [0,4,9] become [0,11,16].
        for (int i = 1; i < oldCount + 1; i++) {
            newOffsets[i] = newOffsets[i] + oldOffsets[oldEntryCount];
        }

        clearTable();
        releaseResources();

        entryCount = oldEntryCount + oldCount;
        cosTable2 = new int[entryCount + 1];
        System.arraycopy(oldOffsets, 0, cosTable2, 0, oldOffsets.length);
        // Slot 0 of the second table is skipped because it would repeat the first table's final
        // offset; the example merges to [0,3,7,11,16] with entryCount 4 and a 16-byte data block.
        System.arraycopy(newOffsets, 1, cosTable2, oldOffsets.length, newOffsets.length - 1);

        dataBlock = new byte[cosTable2[entryCount]];
        System.arraycopy(oldData, 0, dataBlock, 0, oldData.length);
        System.arraycopy(newData, 0, dataBlock, oldData.length, newData.length);

        return;
    }



    /**
     * Stream layout is a 32-bit entry count, then one 32-bit end offset per entry, then the string
     * bytes; the last offset is the byte block size.
     */
    private static int loadTable(InputStream inputStream) {
        try {
            entryCount = readInt(inputStream);
            cosTable2 = new int[entryCount + 1];
            for (int i = 1; i < entryCount + 1; i++) {
                cosTable2[i] = readInt(inputStream);
            }
            dataBlock = new byte[cosTable2[entryCount]];
            readFully(inputStream, dataBlock, 0, dataBlock.length);
        } catch (Exception exception) {
        }
        // Returns the memory taken by the table: data bytes plus four bytes per offset slot, e.g.
        // 2 entries with 7 data bytes give 7 + 12 = 19.
        return dataBlock.length + (entryCount + 1 << 2);
    }

    /**
     * The char array is sized to the byte length because each byte yields at most one char.
     */
    private static String decodeUtf8(byte[] byteArray, int offset, int length) {
        char[] charArray = new char[length];
        int i = 0;

        int endIndex = offset + length;
        for (int j = offset; j < endIndex; ) {
            if ((byteArray[j] & 128) == 0) {
                charArray[i++] = (char) byteArray[j++];
            } else if ((byteArray[j] & 224) == 224 && j + 2 < endIndex && (byteArray[j + 1] & 192) == 128 && (byteArray[j + 2] & 192) == 128) {
                charArray[i++] = (char) ((byteArray[j] & 15) << 12 | (byteArray[j + 1] & 63) << 6 | byteArray[j + 2] & 63);
                j += 3;
            } else if ((byteArray[j] & 192) == 192 && j + 1 < endIndex && (byteArray[j + 1] & 192) == 128) {
                // Example: bytes C3 A9 give (3 << 6) | 41 = 0xE9.
                charArray[i++] = (char) ((byteArray[j] & 31) << 6 | byteArray[j + 1] & 63);
                j += 2;
            } else {
                // Any malformed or truncated sequence discards the whole string, not just the bad
                // bytes.
                return "";
            }
        }

        return new String(charArray, 0, i);
    }

    private static String getString(int index) {
        try {

            int length;

            // Zero-length entries read as null, not as an empty string.
            if ((length = cosTable2[index + 1] - cosTable2[index]) == 0) {
                return null;
            }

            if (!encoding.equals("UTF-8")) {
                return new String(dataBlock, cosTable2[index], length, encoding);
            } else {
                return decodeUtf8(dataBlock, cosTable2[index], length);
            }

        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Called between loads so that getString never mixes the offsets of one table with the bytes
     * of another.
     */
    private static void clearTable() {
        entryCount = 0;
        cosTable2 = null;
        dataBlock = null;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }

        try {
            // A failed close is ignored; the field is cleared anyway so a later call returns at
            // once.
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        // The true argument creates the store when it is missing, so a first read opens an empty
        // store.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Only record 1 is ever read; an empty store or any store error gives null, and the store is
     * always closed before returning.
     */
    private static byte[] loadRecord(String name, byte[] fallback) {
        byte[] bytes = null;

        try {

            openStore(name);

            if (recordStore.getNumRecords() > 0) {
                bytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ex) {
            bytes = null;
        }

        closeStore();
        return bytes;
    }

    static void saveRecord(String name, byte[] data) {
        int bytesWritten = data.length;

        try {

            openStore(name);

            // Overwrites record 1 when it exists and otherwise adds it; store errors are dropped
            // silently.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, bytesWritten);
            } else {
                recordStore.addRecord(data, 0, bytesWritten);
            }
        } catch (RecordStoreException ex) {
        }

        closeStore();
        return;
    }


    // Selects the fill buffer for a colour; an unknown colour refills the single slot.
    static void cacheColor( int color ) {

        if( cacheKeys == null ) {
            cacheKeys = new int[1];
            cacheBuffers = new int[1][];
        }

        int index = -1;

        for( int i = 0; i < cacheKeys.length; i++ ) {
            if( cacheKeys[ i ] == color ) {
                index = i;
                break;
            }
        }

        // The single slot is reused: a colour not found overwrites slot 0 and refills all 256
        // entries, so switching between two colours refills it every time.
        if( index == -1 || cacheBuffers == null ) {
            cacheIndex++;
            index = 0;
            cacheKeys[ index ] = color;
            if( cacheBuffers[ index ] == null ) {
                // 256 ints form one 16x16 tile for drawCachedRect.
                cacheBuffers[ index ] = new int[ 0x100 ];
            }
            for( int i = 0x100; i > 0; i-- ) {
                cacheBuffers[index][ i - 1 ] = color;
            }
        }

        cacheIndex = index;
    }

    /**
     * Intersects the rectangle with the current clip, narrows the clip to that area, draws the
     * cached colour, then restores the clip. Example: clip 0,0,240,320 and rect -10,5,50,20 give
     * area 0,5 size 40x20.
     */
    static void drawCachedRect( Graphics graphics, int x, int y, int width, int height ) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int x1 = ( x > clipX ) ? x : clipX;
        int y1 = ( y > clipY ) ? y : clipY;
        int x2 = ( x + width < clipX + clipWidth ) ? x + width : clipX + clipWidth;
        int y2 = ( y + height < clipY + clipHeight ) ? y + height : clipY + clipHeight;
        int w = x2 - x1;
        int h = y2 - y1;

        // Nothing is drawn when the rectangle lies outside the clip or has no area.
        if( w <= 0 || h <= 0 ) {
            return;
        }

        setClipRect( graphics, x1, y1, w, h );

        // Below 256 pixels the whole area fits inside the 16x16 buffer, so one draw with scan
        // length w covers it.
        if( w * h < 256 ) {
            drawRgbBuffer(graphics, cacheBuffers[cacheIndex], 0, w, x1, y1, w, h, true, true, 0, -1, true);
        } else {
            int x3 = x1 + w;
            int y3 = y1 + h;

            // Tile the 16x16 buffer over the clipped area.
            for( int x0 = x1; x0 < x3; x0 += 16 ) {
                for( int y0 = y1; y0 < y3; y0 += 16 ) {
                    drawRgbBuffer(graphics, cacheBuffers[cacheIndex], 0, 16, x0, y0, 16, 16, true, true, 0, -1, true);
                }
            }
        }

        // Restoring the clip keeps later drawing from being limited to the filled area.
        setClipRect( graphics, clipX, clipY, clipWidth, clipHeight );

        return;
    }

    /**
     * Blends color1 into color2 across the box with 16.16 fixed-point channel steps. Direction 4
     * starts at the right edge, 8 at the left, 0x10 at the bottom and 0x20 at the top; other
     * values draw nothing.
     */
    static void drawGradient( Graphics graphics, int x, int y, int width, int height, int color1, int color2, int direction ) {
        int r1 = ( color1 >> 16 ) & 0xff;
        int g1 = ( color1 >> 8 ) & 0xff;
        int b1 = color1 & 0xff;
        int r2 = ( color2 >> 16 ) & 0xff;
        int g2 = ( color2 >> 8 ) & 0xff;
        int b2 = color2 & 0xff;
        int incR2 = r2 - r1;
        int incG2 = g2 - g1;
        int incB2 = b2 - b1;
        int x2 = x + width - 1;
        int y2 = y + height - 1;
        int r2_r = r1 << 16;
        int g2_r = g1 << 16;
        int b2_r = b1 << 16;

        if ( direction == 4 ) {
            int steps = x2 - x;
            // Example: red from 0 to 255 over width 256 gives steps 255 and an increment of 65536,
            // exactly one red level per column.
            int incR4 = ( incR2 << 16 ) / steps;
            int incG4 = ( incG2 << 16 ) / steps;
            int incB4 = ( incB2 << 16 ) / steps;

            for( int xs = x2; xs >= x; xs-- ) {
                setGraphicsRgb(graphics, r2_r >> 16, g2_r >> 16, b2_r >> 16);
                drawLineOn(graphics, xs, y, xs, y2);
                r2_r += incR4;
                g2_r += incG4;
                b2_r += incB4;
            }
        } else if ( direction == 8 ) {
            int steps = x2 - x;
            int incR4 = ( incR2 << 16 ) / steps;
            int incG4 = ( incG2 << 16 ) / steps;
            int incB4 = ( incB2 << 16 ) / steps;

            for( int xs = x; xs <= x2; xs++ ) {
                setGraphicsRgb(graphics, r2_r >> 16, g2_r >> 16, b2_r >> 16);
                drawLineOn(graphics, xs, y, xs, y2);
                r2_r += incR4;
                g2_r += incG4;
                b2_r += incB4;
            }
        } else if ( direction == 0x10 ) {
            int steps = y2 - y;
            int incR5 = ( incR2 << 16 ) / steps;
            int incG5 = ( incG2 << 16 ) / steps;
            int incB5 = ( incB2 << 16 ) / steps;

            for( int ys = y2; ys >= y; ys-- ) {
                setGraphicsRgb(graphics, r2_r >> 16, g2_r >> 16, b2_r >> 16);
                drawLineOn(graphics, x, ys, x2, ys);
                r2_r += incR5;
                g2_r += incG5;
                b2_r += incB5;
            }
        } else if ( direction == 0x20 ) {
            int steps = y2 - y;
            int incR6 = ( incR2 << 16 ) / steps;
            int incG6 = ( incG2 << 16 ) / steps;
            int incB6 = ( incB2 << 16 ) / steps;

            for( int ys = y; ys <= y2; ys++ ) {
                setGraphicsRgb(graphics, r2_r >> 16, g2_r >> 16, b2_r >> 16);
                drawLineOn(graphics, x, ys, x2, ys);
                r2_r += incR6;
                g2_r += incG6;
                b2_r += incB6;
            }
        }

        return;
    }

    @Override
    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Touch input is ignored: all three pointer callbacks are empty.
     */
    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

}
