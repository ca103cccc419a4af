/*
 * Lays out text into width-limited lines and draws them through javax.microedition Graphics, with
 * optional inline colour markup and a character cap that grows between calls. It also holds small
 * helpers for key polling, the selection cursor, screen transitions and menu entries. layoutText
 * splits text with findDelimiters, first into paragraphs at '\n' or '^' and then into words. It
 * measures each word with measureSegment, writes start and end pairs into GameState.lineBounds,
 * and caches the text in GameState.currentText; drawWrappedText reads those pairs back. Measuring
 * and drawing go through TextCursor's static startIndex and endIndex range, which is set before
 * each call and reset to -1 afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * Draws str word-wrapped to maxWidth, starting at layout line startLine and drawing at most
     * maxLines lines. Returns true when the null or empty text has nothing left to draw,
     * or when startLine plus that count reaches the last line.
     */
    static boolean drawWrappedText(Graphics g, TextCursor tc, String str, int x, int y, int anchor, int color, int maxWidth, int startLine, int maxLines, int lineSpacing) {
        int rowCount;
        int lineEnd;
        if (str == null) {
            return true;
        }
        // Recomputes lineBounds only when str differs from the cached GameState.currentText, so
        // redrawing the same string each frame reuses the previous layout.
        layoutText(str, maxWidth, tc);
        if (GameState.textLineCount <= 0) {
            return true;
        }
        // textLineCount counts two bounds per line, so half of it is the line count. rowCount is the
        // number of lines actually drawn here, used for vertical anchoring. For example, 10 bounds
        // give 5 lines; startLine 3 with 4 requested gives 4 - (7 - 5) = 2 rows.
        if (maxLines < (GameState.textLineCount / 2)) {
            if ((startLine + maxLines) > (GameState.textLineCount >> 1)) {
                rowCount = maxLines - (((startLine + maxLines) - (GameState.textLineCount >> 1)));
            } else {
                rowCount = maxLines;
            }
        } else {
            rowCount = (GameState.textLineCount >> 1) - startLine;
        }
        // Rows are lineHeight + lineSpacing apart; the block height computed below leaves out the
        // spacing after the last row.
        int lineHeight = tc.getFontHeight() + tc.getFontAscent();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Example: lineHeight 10, lineSpacing 2 and rowCount 3 give a block of 12 * 3 - 2 =
            // 34, so y becomes y - 17 + 6.
            y = (y - ((((lineHeight + lineSpacing) * rowCount) - lineSpacing) / 2) + ((lineHeight + lineSpacing) >> 1));
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            // With the same numbers the first row starts 34 pixels above y, so the block ends at
            // y.
            y -= (((lineHeight + lineSpacing) * rowCount) - lineSpacing);
        }
        // The cap in GameState.wrapLimit is counted from the start of the first drawn line, not
        // from the start of each line.
        int blockStart = GameState.lineBounds[startLine << 1];
        int markerIndex = 0;
        boolean truncated = false;
        for (int idx = startLine << 1; idx <= Math.min((((startLine + maxLines) - 1)) << 1, GameState.textLineCount - 2); idx += 2) {
            lineEnd = GameState.lineBounds[idx + 1];
            // layoutText stores the final bound one beyond the paragraph end, which for the last
            // paragraph lies past the string, so it is pulled back. Example: for "ab" the pair is
            // (0, 3) and lineEnd becomes 2.
            if (lineEnd >= GameState.lineBounds[GameState.textLineCount - 1]) {
                lineEnd = GameState.lineBounds[GameState.textLineCount - 1] - 1;
            }
            {
                if (GameState.wrapLimit >= 0) {
                    // When more than wrapLimit characters would be drawn from blockStart, the line
                    // is cut at the cap and the loop stops after drawing it.
                    if ((lineEnd - blockStart) > GameState.wrapLimit) {
                        lineEnd = (blockStart + GameState.wrapLimit);
                        truncated = true;
                    }
                }
                int lineStart = GameState.lineBounds[idx];

                // An empty-line marker (-2, -2) fails lineStart <= lineEnd only when lineEnd is smaller;
                // otherwise substring gets negative bounds.
                if (GameState.markupEnabled && lineStart <= lineEnd) {
                    // Markup "<n...>" draws the enclosed text in colour n; the tag characters are hidden as '^'
                    int[] markupStart = new int[2];
                    // Each line holds at most two spans: slot 0 for the first and slot 1 for the
                    // second, and a third '<' overwrites slot 1. A start stored as i + 2 is never
                    // 0, so 0 marks an unused slot.
                    int[] markupEnd = new int[2];
                    int curWidth = 0;
                    String ln = str.substring(lineStart, lineEnd);
                    int[] colIdx = new int[2];
                    char[] chars = ln.toCharArray();
                    boolean containsLeftAngle = false;
                    for (int i = 0; i < chars.length; i++) {
                        if (chars[i] == '<') {
                            if (markupStart[0] == 0) {
                                markupStart[0] = i + 2;
                            } else {
                                markupStart[1] = i + 2;
                            }
                            // The digit after '<' gives the colour index of the span just started.
                            // A '<' cut off as the line's last character is only hidden.
                            if (i + 1 < chars.length) {
                                colIdx[markupStart[1] != 0 ? 1 : 0] = chars[i + 1] - 48;
                                chars[i + 1] = '^';
                            }
                            chars[i] = '^';
                            // The original text is compared here, so this is always true whenever
                            // chars[i] held '<'. Hidden '^' characters never get here because they
                            // are not '<' in chars.
                            if (ln.charAt(i) == '<') {
                                containsLeftAngle = true;
                            } else {
                                GameState.markerPositions[((markerIndex++)) % 3] = y - 7;
                            }
                        } else if (ln.charAt(i) == '>') {
                            if (markupEnd[0] == 0) {
                                markupEnd[0] = i - 1;
                            } else {
                                markupEnd[1] = i - 1;
                            }
                            chars[i] = '^';
                        } else if (chars[i] != '\n' && chars[i] != '^') {
                            // curWidth sums only the characters that will be drawn, so hidden tag
                            // characters and newlines do not shift the alignment.
                            curWidth += tc.charWidth(ln.charAt(i));
                        }
                        // Once the running width passes maxWidth, each further space is replaced
                        // by '\n' in the array.
                        if (curWidth > maxWidth && chars[i] == ' ') {
                            chars[i] = '\n';
                        }
                    }
                    int drawX = x;
                    int drawAnchor = anchor;
                    if ((anchor & Graphics.HCENTER) != 0) {

                        // Characters are drawn one at a time from the left, so the centring is
                        // worked out here and HCENTER is cleared. Example: x equal to originX,
                        // screenWidth 240 and curWidth 100 give drawX = 70.
                        drawX = (x - ScreenMetrics.originX + ((ScreenMetrics.screenWidth - curWidth) / 2));
                        drawAnchor = anchor & ~Graphics.HCENTER;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        // The line is moved left by its measured width so that it ends at x.
                        drawX = x - curWidth;
                        drawAnchor = anchor & ~Graphics.RIGHT;
                    }
                    // TOP is added to the anchor for every character; y already carries any
                    // VCENTER or BOTTOM shift applied above.
                    drawAnchor |= Graphics.TOP;
                    for (int i = 0; i < chars.length; i++) {
                        if (containsLeftAngle) {
                            // i > 0 stops an unused slot, whose start and end are both 0, from
                            // matching index 0. With highlightEnabled false, characters inside a
                            // span keep whatever colour was set last.
                            if (((i >= markupStart[0] && i <= markupEnd[0])
                                    || (i >= markupStart[1] && i <= markupEnd[1])) && i > 0) {
                                if (GameState.highlightEnabled) {
                                    tc.setColor(colIdx[i >= markupStart[1] && i <= markupEnd[1] ? 1 : 0]);
                                }

                            } else {
                                tc.setColor(color);
                            }
                        } else {
                            tc.setColor(color);
                        }
                        if (chars[i] != '^') {
                            // Each visible character is drawn alone by narrowing the static range
                            // to i through i + 1 of chars; drawX then advances by that character's
                            // width.
                            TextCursor.startIndex = i;
                            TextCursor.endIndex = i + 1;
                            tc.drawChars(g, null, chars, drawX, y, drawAnchor, true, true);
                            TextCursor.startIndex = -1;
                            TextCursor.endIndex = -1;
                            drawX += tc.charWidth(chars[i]);
                        }
                    }
                } else {
                    // Without markup the line is drawn straight from str through the static range
                    // lineStart to lineEnd, with x and anchor unchanged.
                    TextCursor.startIndex = lineStart;

                    TextCursor.endIndex = lineEnd;
                    tc.setColor(color);
                    tc.drawString(GameState.font, str, x, y, anchor);
                }
            }
            // After a cut line, no further rows are drawn.
            if (truncated) {
                break;
            }
            y += (lineHeight + lineSpacing);
        }
        if (GameState.wrapLimit >= 0) {
            // A cut during this call raises the cap by one character for the next call, and a call
            // that fits entirely switches the cap off with -1.
            if (truncated) {
                GameState.wrapLimit += (1);
            } else {
                GameState.wrapLimit = -1;
            }
        }
        TextCursor.startIndex = -1;
        TextCursor.endIndex = -1;
        // Example: with 5 lines, startLine 3 and maxLines 4, 7 is not below 5, so true is
        // returned.
        return (startLine + maxLines) < (GameState.textLineCount / 2) ? false : true;
    }

    /**
     * True only when screenId is 18; finishTransition uses it to decide whether to reset
     * Engine.lastUpdateTime.
     */
    public static boolean isResultScreen() {
        if (GameState.screenId == 18) {
            return true;
        }
        return false;
    }

    /**
     * Splits str from start up to end at any character in delimiters. marks[0] is start - 1, each
     * later entry is a delimiter index, and the last is end, so segment k runs from marks[k] + 1
     * to marks[k + 1]; the return is the segment count. Example: "ab cd" split at ' ' gives marks
     * -1, 2, 5 and returns 2. marks needs room for the delimiter count plus two.
     */
    static int findDelimiters(String str, int start, int end, char[] delimiters, int[] marks) {
        int markCount = 0;
        marks[0] = start - 1;
        int delimiterCount = delimiters.length;
        for (int idx = start; idx < end; idx++) {
            for (int i = delimiterCount - 1; i >= 0; i--) {
                if (str.charAt(idx) == delimiters[i]) {
                    markCount++;
                    marks[markCount] = idx;
                    break;
                }
            }
        }
        markCount++;
        marks[markCount] = end;
        return markCount;
    }

    /**
     * screenId must be a valid index into screenTable.
     */
    public static void refreshCurrentScreen() {
        GameState.showScreen(GameState.screenTable[GameState.screenId]);
    }

    public static void resetScreenState() {
        GameState.stateCounter = 0;
        Engine.reset();
    }

    /**
     * Returns one key per call in priority order: pendingKey, then the active entry's key, then
     * the queued entry's key. It clears whichever source it read so that key is not returned
     * again; -1 means no key is waiting.
     */
    public static int pollPendingKey() {
        if (GameState.pendingKey != -1) {
            int key = GameState.pendingKey;
            GameState.pendingKey = -1;
            return key;
        } else if (GameState.activeEntry != null) {
            int key = GameState.activeEntry.key;
            GameState.activeEntry = null;
            return key;
        } else if (GameState.queuedEntry != null) {
            int key = GameState.queuedEntry.key;
            GameState.queuedEntry = null;
            return key;
        } else {
            return -1;
        }
    }

    /**
     * A null text, or text equal to the one cached in currentText, leaves the previous layout and
     * textLineCount untouched.
     */
    static void layoutText(String text, int maxWidth, TextCursor tc) {
        if ((GameState.currentText == null || !GameState.currentText.equals(text))
                && text != null) {
            GameState.currentText = text;
            // Paragraphs end at '\n' or '^'; delimiterPositions receives their boundaries as
            // findDelimiters returns them.
            char[] delimiters = new char[]{'\n', '^'};
            int lines = findDelimiters(text, 0, text.length(), delimiters, GameState.delimiterPositions);

            int markCount = 0;
            for (int idx = 0; idx < lines; idx++) {
                if (GameState.delimiterPositions[idx + 1] - GameState.delimiterPositions[idx] == 0) {
                    GameState.lineBounds[markCount] = -2;
                    GameState.lineBounds[markCount + 1] = -2;
                    markCount += 2;
                    continue;
                }
                // A paragraph starts one past its delimiter, which is 0 for the first paragraph
                // because marks[0] is -1.
                int lineStart = GameState.delimiterPositions[idx] + 1;
                char[] wordDelimiters = new char[]{' ', '^'};
                int words = findDelimiters(text, GameState.delimiterPositions[idx] + 1, GameState.delimiterPositions[idx + 1], wordDelimiters, GameState.wordPositions);
                int curWidth = 0;
                for (int word = 0; word < words; word++) {
                    boolean keptBoundary = false;
                    int wordEnd = GameState.wordPositions[word + 1];
                    if (wordEnd < text.length() && wordEnd >= 0) {
                        char endChar = text.charAt(wordEnd);

                        if (endChar != ' ' && endChar != '\n' && endChar != '^') {
                            keptBoundary = true;
                            wordEnd++;
                        }
                    }
                    // Each word adds a space width plus its measured width, including the first
                    // word of a line.
                    curWidth += tc.charWidth(' ')
                            + measureSegment(tc, text, GameState.wordPositions[word] + 1, GameState.wordPositions[word + 1]);
                    if (word < words - 1) {
                        // Looks ahead: if a space and the next word would overflow maxWidth, the
                        // line closes at the current word's end, the separating delimiter, and the
                        // next line starts after it. Example: maxWidth 50, space 4 and words of 10
                        // and 40 give 14 + 4 + 40 = 58 > 50, so the break falls before the second
                        // word.
                        if ((curWidth + tc.charWidth(' '))
                                + measureSegment(tc, text, GameState.wordPositions[word + 1] + 1,
                                GameState.wordPositions[word + 2]) > maxWidth) {
                            curWidth = 0;
                            GameState.lineBounds[markCount] = lineStart;
                            GameState.lineBounds[markCount + 1] = wordEnd;
                            lineStart = wordEnd + 1;
                            if (keptBoundary) {
                                lineStart--;
                            }
                            markCount += 2;
                        }
                    } else {
                        // The last word's end is pushed one past the paragraph end, taking in the
                        // paragraph's delimiter; drawWrappedText clamps this for the final line.
                        wordEnd++;
                        GameState.lineBounds[markCount] = lineStart;
                        GameState.lineBounds[markCount + 1] = wordEnd;
                        markCount += (2);
                    }
                }
            }
            // Two entries per line, so textLineCount is twice the line count.
            GameState.textLineCount = markCount;
        }
    }

    public static void clearPendingCursor() {
        if (GameState.selectionActive != 0) {
            GameState.selectionActive = 0;
            GameState.selectionIndex = 0;
        }
    }

    /**
     * A negative x is kept as is and the cursor goes to a quarter of the screen height, ignoring
     * y. Otherwise the point is made scroll-relative and lowered by 15: x 100 with scrollX 40
     * gives cursorX 60. selectionIndex and cursorStep restart at 0.
     */
    public static void beginSelection(int x, int y, int flags) {
        if (x < 0) {
            GameState.cursorX = x;
        } else {
            GameState.cursorX = x - Engine.scrollX;
        }
        if (x < 0) {
            GameState.cursorY = ScreenMetrics.screenHeight / 4;
        } else {
            GameState.cursorY = y - Engine.scrollY + 15;
        }
        GameState.selectionActive = 1;
        GameState.cursorFlags = flags;
        GameState.selectionIndex = 0;
        GameState.cursorStep = 0;
    }

    public static void finishTransition(boolean immediate) {

        // On screen 17, unless skipTransition was set, the immediate path is refused and state 20
        // is requested without touching transitionMode.
        if (GameState.screenId == 17 && !GameState.skipTransition) {
            immediate = false;
            GameState.pendingTransition = true;
        } else {
            GameState.pendingTransition = false;
        }
        if (immediate) {
            GameState.transitionMode = 2;
            GameScreen.setPendingState(20);
            // The immediate path also takes ten ticks off Engine.timeLeft.
            Engine.timeLeft -= (Engine.tickRate * 10);
            // transitionMode was just set to 2, so only the screen check decides here.
            if (isResultScreen()
                    && GameState.transitionMode != 1) {
                Engine.lastUpdateTime = System.currentTimeMillis();
            }
        } else {
            if (GameState.pendingTransition) {
                GameScreen.setPendingState(20);
            } else {
                GameState.transitionMode = 2;
                GameState.transitionFrame = 6;
                GameScreen.setPendingState(4);
            }
        }
        // skipTransition lasts for one call only.
        GameState.skipTransition = false;
    }

    /**
     * True for exactly eight screen ids.
     */
    public static boolean isMenuScreen() {
        if (GameState.screenId == 0 || GameState.screenId == 3 || GameState.screenId == 7
                || GameState.screenId == 8 || GameState.screenId == 11 || GameState.screenId == 14
                || GameState.screenId == 16 || GameState.screenId == 19) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * With markup on, a segment starting with '<' is measured without its first two characters and
     * its last one. Example: "<1abc>" from 0 to 6 measures indices 2 to 5, which is "abc". The
     * width comes back through TextCursor.measuredLength.
     */
    private static int measureSegment(TextCursor tc, String str, int start, int end) {
        if (GameState.markupEnabled) {
            String sub = str.substring(start, end);

            if (sub.indexOf("<") == 0) {
                start += 2;
                end -= 1;
            }
        }
        TextCursor.startIndex = start;
        TextCursor.endIndex = end;
        tc.measureText(str, null);
        return (TextCursor.measuredLength);
    }

    public static void addMenuItem(int x, int y, int width, int height, int type) {
        int itemType = -1;
        // Type bands: below 100 goes to short entries, below 200 to medium entries, and 200
        // or more is not stored.
        if (type < 100) {
            itemType = 0;
        } else if (type < 200) {
            itemType = 1;
        } else {
            itemType = 2;
        }
        // The Y coordinate is flipped against ScreenConfig.screenHeight: with 240, y 200 and
        // height 20 give 20. The entry is built even for types that are not stored.
        ListEntry entry = new ListEntry(ScreenConfig.screenHeight - y - height, x, height, width, type);
        switch (itemType) {
            case 0:
                GameState.shortEntries.addElement(entry);
                break;
            case 1:
                GameState.mediumEntries.addElement(entry);
                break;
            case 2:

                break;
        }
        // Any entry keys still held are dropped, so pollPendingKey will not return them.
        GameState.activeEntry = null;
        GameState.queuedEntry = null;
    }
}
