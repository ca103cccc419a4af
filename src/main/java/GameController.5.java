/*
 * Draws a scrolling menu list, its selection highlight and modal message or yes/no dialogs onto
 * the shared static screenGraphics. It also keeps progress settings in a little-endian byte record
 * and routes sound requests through Animation. All state is static. drawMenu either redraws the
 * whole list through drawItems or only the old and new selected rows through drawSelection;
 * previousCursor triggers the redraw and is cleared afterwards. showDialog and showChoice wrap and
 * measure the text and set flags that drawDialog later renders. loadSettings fills saveData2 from
 * the stored record or from defaults, and saveSettings writes fields back at fixed offsets.
 * screenGraphics starts as null and must be assigned before any draw method runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Apart from elapsedTime2, every shown member is static, so all menu, dialog and audio state is
 * shared across the program.
 */
public final class GameController extends Canvas implements GameConstants, Layout, Runnable {

    /**
     * Draws up to min(itemCount, offsetY) rows centred on y = i_63_, spaced i_64_ apart. Example:
     * itemCount 6, offsetY 4, i_63_ 160, i_64_ 30 gives i_65_ 3 and a first row at 160 - 3*15 =
     * 115, so rows sit at 115, 145, 175 and 205.
     */
    private static void drawItems(int i_63_, int i_64_) {
        // The background frame is skipped in mode 12, and in mode 24 when overlayEnabled is false;
        // mode 6 layers frame 0 of two sprites, while the other modes use frame 2 of sprites[65].
        if (renderMode != 12 && (renderMode != 24 || overlayEnabled)) {
            if (renderMode == 6) {
                sprites[65].drawFrame(GameController.screenGraphics, 0, 0, 0, 0, 0, 0);
                sprites[64].drawFrame(GameController.screenGraphics, 0, 0, 0, 0, 0, 0);
            } else {
                sprites[65].drawFrame(GameController.screenGraphics, 2, 0, 0, 0, 0, 0);
            }
        }
        int i_65_ = (itemCount < offsetY ? itemCount : offsetY) - 1;
        int i_66_ = i_63_ - i_65_ * (i_64_ >> 1);
        int i_67_ = 0;
        // Only in mode 7 is the dialogs[1] animation pushed down by one extra row spacing.
        if (renderMode == 7) {
            i_67_ = i_64_;
        }
        // The dialogs[1] animation above the first row appears only when the list has more items
        // than visible rows and the cursor is not on the first item.
        if (offsetY < itemCount && dialogs[1] != null && cursor > 0 && renderMode != 6) {
            if (renderMode == 12) {
                dialogs[1].x = Layout.screenWidth >> 1;
                dialogs[1].y = i_66_ - 31 + i_67_;
            } else if (renderMode == 7) {
                dialogs[1].x = Layout.screenWidth >> 1;
                dialogs[1].y = i_66_ - 81 + i_67_;
            } else if (renderMode == 6) {
                dialogs[1].x = Layout.screenWidth >> 1;
                dialogs[1].y = i_66_ - 25 + i_67_ - 34;
            } else {
                dialogs[1].x = Layout.screenWidth >> 1;
                dialogs[1].y = i_66_ - 25 + i_67_;
            }
            // Unless isTileBlocked(1) returns true, the animation is held at frame 0 before
            // drawing.
            if (!isTileBlocked(1)) {
                dialogs[1].setFrame(0);
            }
            dialogs[1].draw();
        }
        // Mode 6 draws every item and ignores the offsetY row limit.
        int i_68_ = itemCount;
        if (renderMode != 6) {
            i_68_ = itemCount < offsetY ? itemCount : offsetY;
        }
        for (int i_69_ = 0; i_69_ < i_68_; i_69_++) {
            // The index wraps modulo itemCount, so scrollOffset rotates the list; with
            // scrollOffset 4 and itemCount 6, row 3 shows item 1. itemCount must be positive here.
            int i_70_ = (scrollOffset + i_69_) % itemCount;
            if (i_70_ >= 0) {
                // Each highScores entry keeps a text id in its low 28 bits and flags in bits 31
                // and 30. Without itemOrder, the label is text itemLimit followed by the item
                // index.
                String string = itemOrder != null ? getUpperText(highScores[i_70_] & 268435455)
                        : new StringBuffer().append(getUpperText(itemLimit)).append(" ").append(i_70_).toString();
                // Id 31 gets text 28 appended when soundEnabled is true and text 29 when it is
                // false; id 30 does the same using vibrateOn.
                if ((highScores[i_70_] & 268435455) == 31) {
                    string = new StringBuffer().append(string)
                            .append(" ").append(getUpperText(soundEnabled ? 28 : 29)).toString();
                }
                if ((highScores[i_70_] & 268435455) == 30) {
                    string = new StringBuffer().append(string)
                            .append(" ").append(getUpperText(vibrateOn ? 28 : 29)).toString();
                } else if (itemOrder == null) {
                    // With no itemOrder and itemLimit 13, labelFor(itemLabelIds[index]) replaces
                    // the label entirely.
                    if (itemLimit == 13) {
                        string = labelFor(itemLabelIds[i_70_]);
                    }
                }
                // measureText leaves the text height in the static BitmapFont.textHeight, which is
                // read immediately after; later measurements overwrite it.
                sprites[62].measureText(string.toUpperCase(), null);
                int i_71_ = BitmapFont.textHeight;
                // Integer division: offsetY 5 gives 0, offsetY 2 gives 1 and offsetY 6 gives -1.
                // The result is the base slot into Layout.tileYsC and the low half of
                // cursorPosition.
                int i_72_ = 5 / offsetY - 1;
                if (renderMode == 7) {
                    sprites[63].setPalette(0);
                } else {
                    sprites[62].setPalette(0);
                }
                // Palette precedence: bit 31 selects palette 1; otherwise bit 30 or a raw value of
                // 105 selects palette 2; otherwise palette 0 set above stays.
                if ((highScores[i_70_] & -2147483648) == Integer.MIN_VALUE) {
                    if (renderMode == 7) {
                        sprites[63].setPalette(1);
                    } else {
                        sprites[62].setPalette(1);
                    }
                } else if ((highScores[i_70_] & 1073741824) == 1073741824) {
                    sprites[62].setPalette(2);
                } else if (highScores[i_70_] == 105) {
                    sprites[62].setPalette(2);
                }
                // The selected row resets the palette, so a bit-31 row loses palette 1 while
                // selected, and it gets frame 3 of sprites[65] drawn one text height below its
                // text.
                if (i_69_ + scrollOffset == cursor && renderMode != 6) {
                    sprites[62].setPalette(0);
                    if ((highScores[cursor] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    } else if (highScores[cursor] == 105) {
                        sprites[62].setPalette(2);
                    }
                    if (renderMode == 6) {
                        if (cursor != Layout.tileYsC.length - 1) {
                            sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.menuX, (Layout.tileYsC[i_72_ + i_69_] + i_71_), 0, 0, 0);
                        }
                        sprites[62].drawText(GameController.screenGraphics, string.toUpperCase(), Layout.menuX, Layout.tileYsC[i_72_ + i_69_], 3);
                    } else {
                        GameController.screenGraphics.setColor(-25600);
                        sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.screenWidth >> 1, (i_66_ + i_71_), 0, 0, 0);
                        if (renderMode == 7) {
                            // Mode 7 shows text id index + 110 instead of the computed label, both
                            // when selected and when not.
                            sprites[63].drawText(GameController.screenGraphics,
                                    getUpperText(i_70_ + 110).toUpperCase(), Layout.screenWidth >> 1, i_66_, 3);
                        } else {
                            sprites[62].drawText(GameController.screenGraphics,
                                    string.toUpperCase(), Layout.screenWidth >> 1, i_66_, 3);
                        }
                    }
                } else if (renderMode == 6) {
                    // Mode 6 draws an icon from sprites[66] instead of text: base frame 0, 3, 6,
                    // 9, 12 or 15 by item value, plus 1 when the row is selected. Any other value
                    // draws no icon.
                    int i_73_ = 0;
                    if (i_69_ + scrollOffset == cursor) {
                        i_73_ = 1;
                    }
                    if (highScores[i_70_] == 2) {
                        sprites[66].drawFrame(GameController.screenGraphics, 0 + i_73_, 0, 0, 0, 0, 0);
                    } else if (highScores[i_70_] == 3) {
                        sprites[66].drawFrame(GameController.screenGraphics, 3 + i_73_, 0, 0, 0, 0, 0);
                    } else if (highScores[i_70_] == 107) {
                        sprites[66].drawFrame(GameController.screenGraphics, 6 + i_73_, 0, 0, 0, 0, 0);
                    } else if ((highScores[i_70_] & 268435455) == 102) {
                        sprites[66].drawFrame(GameController.screenGraphics, 9 + i_73_, 0, 0, 0, 0, 0);
                    } else if (highScores[i_70_] == 5) {
                        sprites[66].drawFrame(GameController.screenGraphics, 12 + i_73_, 0, 0, 0, 0, 0);
                    } else if (highScores[i_70_] == 105) {
                        sprites[66].drawFrame(GameController.screenGraphics, 15 + i_73_, 0, 0, 0, 0, 0);
                    }
                } else if (renderMode == 7) {
                    sprites[63].drawText(GameController.screenGraphics,
                            getUpperText(i_70_ + 110).toUpperCase(), Layout.screenWidth >> 1, i_66_, 3);
                } else {
                    sprites[62].drawText(GameController.screenGraphics,
                            string.toUpperCase(), Layout.screenWidth >> 1, i_66_, 3);
                }
                // Packs the item index into the high 16 bits and the tileYsC slot into the low 16
                // bits; index 3 with slot 2 gives 196610. The last such row wins, and drawMenu
                // reads the index back with >> 16.
                if ((highScores[i_70_] & 1073741824) == 1073741824 && saveData2[1] == 0) {
                    cursorPosition = i_70_ << 16 | i_72_ + i_69_;
                }
            }
            // y advances once per drawn row; the line after the loop undoes the last step, so
            // i_66_ ends on the last row's y.
            i_66_ += i_64_;
        }
        i_66_ -= i_64_;
        if (offsetY < itemCount && renderMode != 6 && dialogs[3] != null) {
            // In mode 7 the dialogs[3] animation below the list shows while cursor < actionDelay,
            // or cursor < 6 when tutorialDone is set and level is 0. Other modes show it while the
            // cursor is not on the last item.
            int i_74_ = actionDelay;
            if (tutorialDone && level == 0) {
                i_74_ = 6;
            }
            if (renderMode == 7) {
                if (cursor < i_74_) {
                    dialogs[3].x = Layout.screenWidth >> 1;
                    dialogs[3].y = i_66_ + 40 + 12;
                    if (!isTileBlocked(2)) {
                        dialogs[3].setFrame(0);
                    }
                    dialogs[3].draw();
                }
            } else if (cursor < itemCount - 1) {
                if (renderMode == 6) {
                    dialogs[3].x = Layout.screenWidth >> 1;
                    dialogs[3].y = i_66_ + 20 + 12;
                } else if (renderMode == 9 || renderMode == 12) {
                    dialogs[3].x = Layout.screenWidth >> 1;
                    dialogs[3].y = i_66_ + 40 + 12;
                } else {
                    dialogs[3].x = Layout.screenWidth >> 1;
                    dialogs[3].y = i_66_ + 40 + 12;
                }
                if (!isTileBlocked(2)) {
                    dialogs[3].setFrame(0);
                }
                dialogs[3].draw();
            }
        }
    }

    /**
     * In mode 6, frame 1 of sprites[65] is drawn at the bottom-right screen corner when the item
     * recorded in cursorPosition has bit 30 and saveData2[1] is 0. Rows are redrawn only after a
     * cursor change.
     */
    private static void drawMenu(int i_75_, int i_76_) {
        if (renderMode == 6 && (highScores[cursorPosition >> 16] & 1073741824) == 1073741824 && saveData2[1] == 0) {
            if ((highScores[cursorPosition >> 16] & 1073741824) == 1073741824) {
                sprites[62].setPalette(2);
            } else if (highScores[cursorPosition >> 16] == 105) {
                sprites[62].setPalette(2);
            }
            if (itemOrder != null) {
                getUpperText(highScores[cursorPosition >> 16] & 268435455);
            } else {
                new StringBuffer().append(getUpperText(itemLimit)).append(" ").append((cursorPosition & ~0xffff) >> 17);
            }
            if (sprites[65] != null) {
                sprites[65].drawFrame(GameController.screenGraphics, 1, Layout.screenWidth, Layout.screenHeight, 0, 0, 0);
            }
        }
        // previousCursor -1 means the cursor has not moved since the last redraw, so nothing is
        // repainted.
        if (previousCursor == -1) {
            return;
        }
        // the full list needs the frame sprite; without it only the changed rows are redrawn
        if (sprites[65] != null) {
            drawItems(i_75_, i_76_);
            menuDrawn = true;
        } else {
            drawSelection(i_75_, i_76_);
        }
        // Clearing previousCursor makes later calls skip the redraw until the cursor moves again.
        if (previousCursor != -1) {
            previousCursor = -1;
        }
    }

    /**
     * Repaints only the rows at previousCursor and cursor, using the same top y as drawItems. A
     * row's y is top + (index - scrollOffset) * spacing; with top 115, spacing 30, scrollOffset 2
     * and cursor 4 that is 175. A previousCursor of -1 fails the >= 0 check and is not drawn.
     */
    private static void drawSelection(int i_75_, int i_76_) {
        int i_77_ = (itemCount < offsetY ? itemCount : offsetY) - 1;
        int i_78_ = i_75_ - i_77_ * (i_76_ >> 1);
        for (int i_79_ : new int[] {previousCursor, cursor}) {
            int i_80_ = i_79_ % itemCount;
            int i_81_ = i_78_ + (i_79_ - scrollOffset) * i_76_;
            if (i_79_ >= 0) {
                String string = itemOrder != null ? getUpperText(highScores[i_80_] & 268435455)
                        : new StringBuffer().append(getUpperText(itemLimit)).append(" ").append(i_80_ + 1).toString();
                if ((highScores[i_80_] & 268435455) == 31) {
                    string = new StringBuffer().append(string)
                            .append(" ").append(getUpperText(soundEnabled ? 28 : 29)).toString();
                }
                sprites[62].measureText(string.toUpperCase(), null);
                int i_82_ = BitmapFont.textHeight;
                if (i_79_ == cursor) {
                    sprites[62].setPalette(0);
                    if ((highScores[i_80_] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    }
                    GameController.screenGraphics.setColor(-25600);
                    int i_83_ = Layout.selectionX + 1;
                    int i_84_ = Layout.selectionWidth - 1;
                    // The highlight box starts 4 pixels above the text's top half and is 6 pixels
                    // taller than the text. For text height 12 at y 175 it spans 165 to 183, inset
                    // one pixel from Layout.selectionX.
                    fillRectOn(GameController.screenGraphics, i_83_, (i_81_ - (i_82_ >> 1) - 4), i_84_, i_82_ + 6);
                } else {
                    sprites[62].setPalette(0);
                    if ((highScores[i_80_] & 1073741824) == 1073741824) {
                        sprites[62].setPalette(2);
                    }
                }
                sprites[62].drawText(GameController.screenGraphics,
                        string.toUpperCase(), Layout.screenWidth >> 1, i_81_, 3);
            }
        }
    }

    /**
     * Picks a label through nextAxis[id]. -1 gives a fixed literal. 13 maps ids 1 and 2 to texts
     * 110 and 111, and ids 9, 10, 13, 15 and 17 to texts 112 to 116. 14 and 15 reuse their own
     * value as the text id. 58 gives text 16 below id 17 and text 17 from id 17. Any other case
     * returns null.
     */
    private static String labelFor(int i_85_) {
        String string = null;
        switch (nextAxis[i_85_]) {
            case -1:
                string = "CINEMATIC";
                break;
            case 13:
                switch (i_85_) {
                    case 1:
                    case 2:
                        string = getUpperText(110 + (i_85_ - 1));
                        break;
                    case 9:
                        string = getUpperText(112);
                        break;
                    case 10:
                        string = getUpperText(113);
                        break;
                    case 13:
                        string = getUpperText(114);
                        break;
                    case 15:
                        string = getUpperText(115);
                        break;
                    case 17:
                        string = getUpperText(116);
                        break;
                    default:
                }
                break;
            case 14:
                string = getUpperText(14);
                break;
            case 15:
                string = getUpperText(15);
                break;
            case 58:
                if (i_85_ < 17) {
                    string = getUpperText(16);
                } else {
                    string = getUpperText(17);
                }
                break;
            default:
        }
        return string;
    }

    /**
     * Hands lastLabel to MIDlet.platformRequest, then pauses one second. Every exception,
     * including a failed request, is ignored.
     */
    private static void openUrl() {
        try {
            ((MIDlet) GloftMOUN.instance).platformRequest(lastLabel);
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up a plain message (cursorColumn 0); keyCode -1 marks text that did not come from a
     * text id. The text is wrapped 20 pixels narrower than Layout.dialogWidth, and its wrapped
     * height is kept in fontHeight for drawDialog.
     */
    private static void showDialog(String string) {
        cursorColumn = 0;
        keyCode = -1;
        dialogText = string;
        resourcePath2 = sprites[62].wrapText(dialogText, Layout.dialogWidth - 20);
        sprites[62].measureText(resourcePath2, null);
        fontHeight = BitmapFont.textHeight;
        dirty = true;
        dialogReady = true;
    }

    /**
     * Sets up a two-option dialog (cursorColumn 1) from text id i_86_, using sprites[63].
     * drawDialog marks the first option when dialogChoice is 1, the second for any value except 2,
     * and none when it is 2; confirmed is cleared for the new question.
     */
    private static void showChoice(int i_86_, int i_87_) {
        cursorColumn = 1;
        confirmed = false;
        keyCode = i_86_;
        dialogText = getUpperText(i_86_);
        dialogChoice = i_87_;
        resourcePath2 = sprites[63].wrapText(dialogText, Layout.dialogWidth - 20);
        sprites[63].measureText(resourcePath2, null);
        fontHeight = BitmapFont.textHeight;
        dirty = true;
        dialogReady = true;
    }

    /**
     * If a frame sprite is missing, sprites[65] is built from a layer of the selected resource;
     * resourcePath is then cleared and resources are released.
     */
    private static void drawDialog() {
        if (sprites[64] == null || sprites[65] == null) {
            if (sprites[65] == null) {
                if (resourcePath == null) {
                    resourcePath = "/17";
                    selectResource("/17");
                }
                sprites[65] = createLayer(1, 1, true, false);
            }
            resourcePath = null;
            releaseResources();
        }
        // Mode 0 draws the text 20 pixels above Layout.dialogCenterY and mode 2 draws it 35 above.
        // Mode 1 centres a box fontHeight + 76 tall.
        int i_88_ = Layout.dialogCenterY;
        int i_89_ = fontHeight + 32;
        int i_90_;
        if (cursorColumn == 0) {
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawTextLines(GameController.screenGraphics,
                    resourcePath2, Layout.screenWidth >> 1, i_88_ - 20, 3);
        } else if (cursorColumn == 2) {
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawTextLines(GameController.screenGraphics,
                    resourcePath2, Layout.screenWidth >> 1, i_88_ - 35, 3);
        } else if (cursorColumn == 1) {
            i_89_ += 44;
            sprites[65].drawFrame(GameController.screenGraphics, 4, 0, 0, 0, 0, 0);
            // Example for mode 1: centre 160, fontHeight 24, box 100, so the text is placed at 160
            // - 50 + 16 + 12 = 138, or 20 higher outside renderMode 3.
            i_90_ = i_88_ - (i_89_ >> 1) + 16 + (fontHeight >> 1);
            sprites[63].setPalette(0);
            if (renderMode == 3) {
                sprites[63].drawTextLines(GameController.screenGraphics,
                        resourcePath2, Layout.screenWidth >> 1, i_90_, 3);
            } else {
                sprites[63].drawTextLines(GameController.screenGraphics,
                        resourcePath2, Layout.screenWidth >> 1, i_90_ - 20, 3);
            }
            // The first option sits 22 pixels plus half the text height below the text (172 in the
            // example) and the second 35 lower. The marker is drawn one option height plus 2 below
            // the chosen one.
            int i_91_ = i_90_ + ((fontHeight >> 1) + 22);
            sprites[63].measureText(getUpperText(70), null);
            int i_92_ = BitmapFont.textHeight;
            if (dialogChoice != 2) {
                sprites[65].drawFrame(GameController.screenGraphics, 3, Layout.screenWidth >> 1, ((dialogChoice == 1 ? i_91_ : i_91_ + 35) + i_92_ + 2), 0, 0, 0);
            }
            sprites[63].setPalette(0);
            sprites[63].drawText(GameController.screenGraphics, getUpperText(70), Layout.screenWidth >> 1, i_91_, 3);
            i_91_ += 35;
            sprites[63].setPalette(0);
            sprites[63].drawText(GameController.screenGraphics, getUpperText(69), Layout.screenWidth >> 1, i_91_, 3);
        }
    }

    /**
     * A negative id returns null without a lookup, and a null from getString is passed on
     * unchanged.
     */
    static private String getUpperText(int i_93_) {
        if (i_93_ < 0) {
            return null;
        }
        String string = getString(i_93_);
        if (string != null) {
            return string.toUpperCase();
        }
        return null;
    }

    /**
     * Marks byte 27 and currentLevel as -1, then setDefaults resets the other fields and saves, so
     * the reset is stored immediately.
     */
    private static void resetProgress() {
        writeByte(saveData2, 27, (byte) -1);
        currentLevel = -1;
        tutorialDone = false;
        setDefaults();
    }

    /**
     * Record layout: 2 difficulty, 3 level, 4 tutorial flag (1 or 0), 5-6 elapsedTicks, 7
     * currentLevel, 8 frameWidth, 19-20 collected, 41 actionDelay. Values are cut to one or two
     * bytes before saveRecord stores the whole array.
     */
    private static void saveSettings() {
        writeByte(saveData2, 2, (byte) difficulty);
        writeByte(saveData2, 3, (byte) level);
        writeByte(saveData2, 4, (byte) (tutorialDone ? 1 : 0));
        writeShort(saveData2, 19, (short) Unit.collected);
        writeShort(saveData2, 5, (short) Unit.elapsedTicks);
        writeByte(saveData2, 7, (byte) currentLevel);
        writeByte(saveData2, 8, (byte) Unit.frameWidth);
        writeByte(saveData2, 41, (byte) actionDelay);
        saveRecord("Asterix", saveData2);
    }

    private static void loadSettings() {
        String string = "Asterix";
        String string_95_ = "";
        String localAddress = "Asterix";
        byte[] optionFlags = null;
        if (!"".equals(string_95_)) {
            optionFlags = string_95_.getBytes();
        }
        byte[] saveData = optionFlags;
        // When no record exists, an 844-byte array is created and defaults are written and saved.
        // Otherwise fields come back from the offsets used by saveSettings.
        saveData2 = loadRecord(localAddress, optionFlags);
        if (saveData2 == null) {
            saveData2 = new byte[844];
            resetProgress();
        } else {
            // Single bytes are read signed, so a stored -1 comes back as -1, but values above 127
            // come back negative.
            level = saveData2[3];
            tutorialDone = saveData2[4] == 1;
            Unit.collected = readShort(saveData2, 19);
            Unit.elapsedTicks = readShort(saveData2, 5);
            Unit.frameWidth = saveData2[8];
            actionDelay = saveData2[41];
            currentLevel = saveData2[7];
        }
    }

    /**
     * Starts with collected 3 and every other counter at zero, then saves straight away.
     */
    private static void setDefaults() {
        Unit.collected = 3;
        Unit.elapsedTicks = 0;
        Unit.frameWidth = 0;
        level = 0;
        actionDelay = 0;
        tutorialDone = false;
        writeByte(saveData2, 27, (byte) -1);
        saveSettings();
    }

    /**
     * Returns the next free offset so that writes can be chained.
     */
    static int writeByte(byte[] bytes, int i_97_, int i_98_) {
        bytes[i_97_++] = (byte) i_98_;
        return i_97_;
    }

    /**
     * Little-endian: 0x1234 is stored as 0x34 and then 0x12, and offset + 2 is returned.
     */
    static int writeShort(byte[] bytes, int i_100_, short i_101_) {
        bytes[i_100_++] = (byte) i_101_;
        bytes[i_100_++] = (byte) (i_101_ >>> 8);
        return i_100_;
    }

    /**
     * Same little-endian order over four bytes. The top byte is the same whether shifted with >>
     * or >>> because only its low 8 bits are kept.
     */
    static int writeInt(byte[] bytes, int i_103_, int i_104_) {
        bytes[i_103_++] = (byte) i_104_;
        bytes[i_103_++] = (byte) (i_104_ >>> 8);
        bytes[i_103_++] = (byte) (i_104_ >>> 16);
        bytes[i_103_++] = (byte) (i_104_ >> 24);
        return i_103_;
    }

    static byte readByte(byte[] bytes, int i_106_) {
        return bytes[i_106_];
    }

    /**
     * The low byte is masked so it is not sign-extended; bytes 0xFF, 0x00 read as 255. The short
     * cast makes values from 0x8000 upward negative.
     */
    static short readShort(byte[] bytes, int i_107_) {
        int i_108_ = bytes[i_107_++] & 255;
        int i_109_ = bytes[i_107_];
        return (short) (i_108_ | (i_109_ & 255) << 8);
    }

    /**
     * Each byte is masked to 0-255 before shifting, which rebuilds exactly what writeInt stored,
     * sign included.
     */
    static int readInt(byte[] bytes, int i_110_) {
        int i_111_ = bytes[i_110_++] & 255;
        i_111_ |= (bytes[i_110_++] & 255) << 8;
        i_111_ |= (bytes[i_110_++] & 255) << 16;
        int i_112_ = bytes[i_110_];
        i_111_ |= (i_112_ & 255) << 24;
        return i_111_;
    }

    /**
     * The palette set here stays on sprites[63] for later draws.
     */
    private static void showLabel(int i_113_, String string, int i_114_, int i_115_,
            int i_116_) {
        sprites[63].setPalette(i_113_);
        sprites[63].drawText(GameController.screenGraphics, string, i_114_, i_115_, i_116_);
    }

    /**
     * A request for sound 18 is dropped while sound 11 is playing on channel 0, and the reverse,
     * so neither restarts the other.
     */
    public static void changeScreen(int i_117_) {
        if (i_117_ == 18 && Animation.currentSound() == 11 && isAudioReady()) {
            return;
        }
        if (i_117_ == 11 && Animation.currentSound() == 18 && isAudioReady()) {
            return;
        }
        requestScreen(i_117_, false);
    }

    /**
     * Same as changeScreen, followed by Animation.refresh.
     */
    public static void changeScreenAndStop(int i_118_) {
        changeScreen(i_118_);
        Animation.refresh();
    }

    public static void openScreen(int soundId) {
        requestScreen(soundId, false);
    }

    /**
     * Plays only when sound or vibration is enabled; playSound applies the per-id filter, and
     * exceptions are ignored.
     */
    private static void requestScreen(int i_120_, boolean bool) {
        if (soundEnabled || vibrateOn) {
            try {
                playSound(i_120_, 1);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Stops channel 0 and ignores any exception.
     */
    private static void stopMusic() {
        try {
            Animation.stop(0);
        } catch (Exception ex) {
        }
    }

    public static void stopAudio() {
        try {
            Animation.stop(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reports whether channel 0 is playing, and false if asking throws.
     */
    private static boolean isAudioReady() {
        try {
            return Animation.isPlaying(0);
        } catch (Exception ex) {
            return false;
        }
    }

    private static void playTrack(String string, int i_123_) {
        Animation.play(string, i_123_, false);
    }

    /**
     * Ids 0 to 6 need soundEnabled and ids above 6 need vibrateOn; id 8 with vibrateOn false plays
     * nothing. levelWidths[id] is passed as the third argument.
     */
    private static void playSound(int soundId, int i_125_) {
        if (soundId < 0) {
            return;
        }
        if (!soundEnabled && soundId <= 6) {
            return;
        }
        if (!vibrateOn && soundId > 6) {
            return;
        }
        Animation.play(soundId, i_125_, levelWidths[soundId]);
    }

    /**
     * True only while channel 0 is playing and its current sound is 13.
     */
    static boolean isMode13() {
        if (isAudioReady() && Animation.currentSound() == 13) {
            return true;
        }
        return false;
    }

    static boolean isMode16() {
        if (isAudioReady() && Animation.currentSound() == 16) {
            return true;
        }
        return false;
    }

    /**
     * An exception from isPlaying is ignored and the check continues as if audio were playing. The
     * result is true when the current sound is non-negative and its levelWidths entry is below 2.
     */
    static boolean hasSound() {
        if (!soundEnabled) {
            return false;
        }
        try {
            if (!Animation.isPlaying(0)) {
                return false;
            }
        } catch (Exception ex) {
        }
        int i_126_;
        if ((i_126_ = Animation.currentSound()) >= 0 && levelWidths[i_126_] < 2) {
            return true;
        }
        return false;
    }

    /**
     * True only with sound enabled, channel 0 playing (or the check throwing) and current sound 0.
     */
    private static boolean isMode0(int i_130_) {
        if (!soundEnabled) {
            return false;
        }
        try {
            if (!Animation.isPlaying(0)) {
                return false;
            }
        } catch (Exception ex) {
        }
        if (Animation.currentSound() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Selects layout branches in the draw methods; modes 6, 7, 9, 12 and 24 are handled specially.
     */
    public static int renderMode;

    public static int subState;

    private static boolean loaded2;

    private static String resourcePath;

    private static byte[][][] mapData;

    private static short[] tileIndices;

    private static short[] blockMaxCodes;

    public static byte[] saveData;

    private static boolean imageDirty;

    public static boolean exitPending;

    private static boolean isPaused;

    private static boolean busy;

    private static int[] itemOrder;

    /**
     * Packed entries: text id in the low 28 bits, bit 30 for palette 2 and bit 31 for palette 1.
     */
    private static int[] highScores;

    private static int itemLimit;

    /**
     * Absolute item index of the selection, compared against scrollOffset + row.
     */
    private static int cursor;

    private static int scrollOffset;

    private static int itemCount;

    /**
     * Maximum number of visible rows, and also the divisor for the tileYsC base slot.
     */
    private static int offsetY;

    private static boolean canLaunch;

    private static Animation[] dialogs;

    /**
     * Item index in the high 16 bits and tileYsC slot in the low 16 bits, written by drawItems.
     */
    private static int cursorPosition;

    private static boolean menuDrawn;

    private static boolean hasNewItem;

    private static String lastLabel;

    /**
     * Dialog kind: 0 message, 1 two-option choice, 2 message drawn higher.
     */
    private static int cursorColumn;

    private static int keyCode;

    private static String dialogText;

    private static int dialogChoice;

    private static boolean confirmed;

    private static int fontHeight;

    /**
     * Persistent record of 844 bytes when created fresh, with fields at fixed offsets set by
     * saveSettings.
     */
    static byte[] saveData2;

    public static boolean soundEnabled;

    public static boolean vibrateOn;

    /**
     * Indexed by sound id; passed to Animation.play and tested against 2 in hasSound.
     */
    private static int[] levelWidths;

    static int comboTimer;

    public static int score;

    private static int[] itemLabelIds;

    private static int[] nextAxis;

    private static boolean tutorialDone;

    private static boolean overlayEnabled;

    private static int difficulty;

    public static boolean lockable;

    public static BitmapFont[] sprites;

    /**
     * Wrapped dialog text, drawn line by line by drawDialog.
     */
    private static String resourcePath2;

    private static boolean dirty;

    private static boolean dialogReady;

    /**
     * Row selected before the last move, or -1 when no redraw is pending.
     */
    private static int previousCursor;

    public static int level;

    public static int currentLevel;

    private static int actionDelay;

    /**
     * Target of every draw call in this class.
     */
    public static Graphics screenGraphics = null;

    private long elapsedTime2;

    private static InputStream dataStream;
}
