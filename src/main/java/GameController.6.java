/*
 * Drives a J2ME canvas whose screen, menu and settings state all live in static fields, with each
 * screen routine taking a phase number: 0 sets the screen up, 1 reads input and updates, 2 paints,
 * 3 tears down. The title and options screens share one menu model (menuItems, cursor,
 * scrollOffset) filled by setMenu and moved by moveCursor. An activated entry is dispatched by its
 * id: it either toggles a setting at once, queues a screen change through pendingAction and
 * nextScreen, or opens a choice whose answer phase 1 reads from dialogId and dialogChoice when
 * hasStarted is set. Painting is either a full redraw when needsRedraw or canvasVisible is set, or
 * a cheaper redraw of the selection only.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController extends Canvas implements Bounds, Layout, Runnable {
    private static int menuState;
    public static int mode;
    private static boolean active;
    public static int status;
    private static boolean ready;
    private static int nextScreen;
    private static boolean locked;
    private static String resourcePath;
    private static short[] tileIndices;
    private static short[] blockMaxCodes;
    public static boolean hasLoadedBlock;
    private static boolean refreshPending;
    private static boolean repaintPending;
    private static int[] hiScores;
    private static int[] menuItems;
    private static int cursor;
    private static int pendingAction;
    private static int scrollOffset;
    private static boolean canLaunch;
    private static Animation[] dialogs;
    private static int[] optionsMenuItems;
    private static int[] titleMenuItems;
    private static boolean hardMode;
    private static boolean hasStarted;
    private static int dialogId;
    private static int dialogChoice;
    static byte[] saveData;
    public static boolean soundEnabled;
    public static boolean vibrateOn;
    private static short[] gaugeData;
    private static int dirtyMask;
    public static int transitionTimer;
    public static int transitionState;
    private static int[] directions;
    private static int[] levelIds;
    private static int[] hitBoxes;
    private static boolean tutorialDone;
    private static int helpPage;
    private static boolean blockPlaying;
    private static int[][] stringIndices;
    private static Animation[] particles;
    private static boolean isBoss;
    private static boolean reloadPending;
    private static boolean drawingPanel;
    public static boolean exitPending;
    public static BitmapFont[] sprites;
    private static String resourcePath2;
    private static int frameLimit;
    private static long startTime;
    private static boolean dirty;
    private static boolean needsRedraw;
    public static int currentLevel;
    public static Graphics screenGraphics = null;
    static int runState;
    private static boolean canvasVisible;
    static int frameDelta;

    // Draws the empty gauge, then the full gauge clipped to the share value / max.
    private static void drawMeter(int index, int value, int max) {
        // gaugeData holds five entries per gauge from index: the empty frame, the full frame, a
        // reference x, a reference y and the full fill width. max must be nonzero because it
        // divides.
        sprites[8].drawFrame(screenGraphics,
                gaugeData[index + 0], Layout.screenWidth, Layout.screenHeight - 37, 1, 0, 0);
        // The clip's right edge is always gaugeData[index+2] + 25, and it grows leftward with the
        // fill. For example, with a fill width of 100, value 30 and max 60, the fill is 50, so x =
        // ref - 65 and width = 90.
        setClipRect(screenGraphics,
                gaugeData[index + 2] - value * gaugeData[index + 4] / max + 40 - 55,
                gaugeData[index + 3] - 37 - 10,
                value * gaugeData[index + 4] / max + 40,
                14);
        sprites[8].drawFrame(screenGraphics,
                gaugeData[index + 1], Layout.screenWidth, Layout.screenHeight - 37, 1, 0, 0);
        // Restores the full-screen clip so that later drawing is not cut to the gauge area.
        setClipRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Has no effect in states 1 and 2, so a hold already in progress is not restarted. A negative
     * timer is raised to 0 and a positive one is kept.
     */
    public static void enterHoldState() {
        if (transitionState == 2 || transitionState == 1) return;
        transitionState = 2;
        if (transitionTimer <= 0) transitionTimer = 0;
    }

    /**
     * Starts state 3 only from states 1 or 2. The timer gets 15 frames on top of the requested
     * time, and all three low bits of dirtyMask are set.
     */
    public static void startTransition(int time) {
        if (transitionState == 3 || transitionState == 0) return;
        transitionState = 3;
        transitionTimer = time + 15;
        dirtyMask = 7;
    }

    private void runTitleScreen(int phase) {
        int itemType;

        if (phase == 0) {
            // The title menu uses titleMenuItems with 5 passed as the count. The cursor and scroll
            // are reset because a new list is loaded.
            setMenu(1, titleMenuItems, 5);
            showOverlay(71, 75, false);
            frameLimit = 1;
            startTime = 0L;
            dirty = true;
            cursor = 0;
            scrollOffset = 0;
            needsRedraw = true;

            // Makes sure sprites[65] exists. If no resource is selected yet, it selects "/17"
            // first and then builds the layer. Afterwards it clears the selection and releases
            // resources, so these steps must stay in this order.
            if (sprites[64] == null || sprites[65] == null) {
                if (sprites[65] == null) {
                    if (resourcePath == null) {
                        String path1 = "/17";
                        resourcePath = path1;
                        selectResource(path1);
                    }
                    BitmapFont[] newSprites = sprites;
                    newSprites[65] = createLayer(1, 1, true, false);
                }
                resourcePath = null;
                releaseResources();
            }

            // Hides entry 74, the entry that asks choice 77 to reset save data, while saveData[7]
            // is -1 and the tutorial is not done.
            if (saveData[7] == -1 && !tutorialDone) removeItem(74, false);
        }

        if (phase == 3) {
            // Stores the cursor in hiScores[1] when the screen is left.
            hiScores[1] = cursor;
        }

        if (phase == 1) {
            // hasStarted means a choice has just closed. Its answer is handled once, and startTime
            // and frameLimit are reset before normal input resumes.
            if (hasStarted) {
                hasStarted = false;
                startTime = 0L;
                frameLimit = 1;

                if (dialogId == 77 && dialogChoice == 1) {
                    // A yes to choice 77 wipes the save and shows text 78. It then sets hardMode,
                    // which stops phase 2 from drawing the menu and heading.
                    resetSaveData();
                    showDialog(getUpperText(78));
                    hardMode = true;

                    if (saveData[7] == -1 && !tutorialDone) {
                        removeItem(74, false);
                        // Entry 74 has just been removed, so the cursor returns to 0 to avoid
                        // pointing past the shortened list.
                        cursor = 0;
                    }
                }
            } else {
                moveCursor();

                // Input code 19 queues screen 12 through pendingAction 4. Codes 18, 5 and 11
                // activate the highlighted entry.
                if ((itemType = findFreeTile()) == 19) {
                    changeScreen(11);
                    pendingAction = 4;
                    nextScreen = 12;
                }

                if (itemType == 18 || itemType == 5 || itemType == 11) {
                    // the low 28 bits of a menu entry hold the item id
                    if ((menuItems[cursor] & 268435455) == 31) {
                        if (soundEnabled) {
                            // Stopping sound 0 is tried only when audio is ready, and any
                            // exception is ignored so that the flag still turns off.
                            if (isAudioReady()) {
                                try {
                                    Animation.stopSound(0);
                                } catch (Exception exception) {
                                }
                            }
                            soundEnabled = false;
                        } else {
                            soundEnabled = true;
                            requestScreen(2, false);
                        }
                        // Both flags force a full repaint, so the toggled entry shows its new
                        // state.
                        dirty = true;
                        needsRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 30) {
                        if (vibrateOn) {
                            vibrateOn = false;
                        } else {
                            vibrateOn = true;
                            // Turning vibration on stops sound 0 first and ignores failures. The
                            // changeScreen(11) call then runs even if stopping fails.
                            try {
                                Animation.stopSound(0);
                            } catch (Exception exception) {
                            }
                            changeScreen(11);
                        }
                        dirty = true;
                        needsRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 74) {
                        // Entry 74 does not reset data at once. It opens choice 77, and the result
                        // is applied later in the hasStarted branch.
                        pendingAction = 2;
                        showChoice(77, 0);
                    } else if ((menuItems[cursor] & 268435455) == 7) {
                        blockPlaying = false;
                        pendingAction = 4;
                        nextScreen = 21;
                    } else if ((menuItems[cursor] & 268435455) == 8) {
                        pendingAction = 4;
                        nextScreen = 16;
                    }
                }
            }

            // Runs every update after the cursor may have moved, so the visible window follows the
            // selection.
            updateScroll();
        }

        if (phase == 2) {
            // Full redraw: the screen is cleared to black, every entry is drawn from menuY with a
            // 48-pixel parameter, and text 5 is centred at y 35. Only needsRedraw is cleared here.
            if (needsRedraw || canvasVisible) {
                screenGraphics.setColor(0);
                fillRectOn(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);

                if (!hardMode) {
                    drawItems(Layout.menuY, 48);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(screenGraphics, getUpperText(5),
                            Layout.screenWidth >> 1, 35, 3);
                    setClipRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                needsRedraw = false;
            } else {
                // Partial redraw: only the selection is repainted over the existing frame. dirty
                // is cleared, but needsRedraw is left as it was.
                if (!hardMode) {
                    drawSelection(Layout.menuY, 48);
                    sprites[62].setPalette(0);
                    sprites[62].drawText(screenGraphics, getUpperText(5),
                            Layout.screenWidth >> 1, 35, 3);
                    setClipRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                dirty = false;
            }
        }
    }

    private void runOptionsScreen(int phase) {
        int itemType;

        if (phase == 0) {
            drawPhaseReset();
            resetProgressCheck();
            // Passes true when the current level matches levelIds[3], levelIds[4] or levelIds[6],
            // and false for any other level.
            prepareStage(false, currentLevel == levelIds[3]
                    || currentLevel == levelIds[4]
                    || currentLevel == levelIds[6]);

            // Loads sprites[65] from "/17" when it is missing and falls back to createLayer if it
            // is still null. The resource selection is cleared and released afterwards.
            if (sprites[65] == null) {
                String path1 = "/17";
                resourcePath = path1;
                selectResource(path1);

                if (sprites[65] == null) {
                    BitmapFont[] newSprites = sprites;
                    newSprites[65] = createLayer(1, 1, true, false);
                }

                resourcePath = null;
                releaseResources();
            }

            setMenu(3, optionsMenuItems, 5);
            showOverlay(71, 75, false);
            frameLimit = 1;
            startTime = 0L;

            // The cursor keeps its value only when menuState is 21. Any other menuState puts it
            // back to the first entry.
            if (menuState != 21) {
                cursor = 0;
            }

            dirty = true;
            needsRedraw = true;
        }

        if (phase == 3) {
            // Stops music on exit and ignores exceptions so that teardown continues.
            if (isMusicPlaying()) {
                try {
                    Animation.stopSound(0);
                } catch (Exception exception) {
                }
            }
            hiScores[3] = cursor;
            // The cursor is remembered in hiScores[3] only when leaving for screen 21. Every other
            // exit stores 0.
            if (nextScreen != 21) hiScores[3] = 0;
            exitPending = false;
        }

        if (phase == 1) {
            if (hasStarted) {
                hasStarted = false;
                startTime = 0L;
                frameLimit = 1;

                if (dialogId == 64 && dialogChoice == 1) {
                    // A yes to choice 64 unloads the loaded block if there is one, sets isBoss and
                    // clears the pause. It returns at once, so nothing else runs this frame.
                    if (hasLoadedBlock) unloadOutgoingState();
                    isBoss = true;
                    setPauseState(false);
                    return;
                }

                if (dialogId == 67 && dialogChoice == 1) {
                    if (canLaunch) {
                        try {
                            // A yes to choice 67 runs UrlSupportTask on a separate thread when
                            // canLaunch is set. This thread then sleeps one second, and an
                            // interruption is ignored. Any failure to start the task also just
                            // returns.
                            Thread bootstrapThread = new Thread(new UrlSupportTask());
                            bootstrapThread.start();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException exception) {
                            }
                            return;
                        } catch (Exception exception) {
                            return;
                        }
                    }
                } else if (dialogId == 66 && dialogChoice == 1) {
                    // A yes to choice 66 saves the settings before setting runState to -1.
                    saveSettings();
                    runState = -1;
                    return;
                } else if (dialogId == 34 && dialogChoice == 1) {
                    // A yes to choice 34 releases the block and progress, then drops sprites[65]
                    // and requests garbage collection before loadStage. Selection 15 is set and
                    // reloadPending is marked.
                    if (hasLoadedBlock) unloadOutgoingState();
                    resetProgressCheck();
                    sprites[65] = null;
                    System.gc();
                    loadStage(false);
                    setSelection(15);
                    reloadPending = true;
                    return;
                }
            } else {
                moveCursor();

                // Codes 18, 5 and 11 activate an entry. Entry 18 and input code 19 both queue
                // screen 15.
                if ((itemType = findFreeTile()) == 18 || itemType == 5 || itemType == 11) {
                    if ((menuItems[cursor] & 268435455) == 18) {
                        pendingAction = 4;
                        nextScreen = 15;
                    } else if ((menuItems[cursor] & 268435455) == 31) {
                        // Unlike the title screen, this toggle only flips the flag and stops no
                        // sound.
                        if (soundEnabled) {
                            soundEnabled = false;
                        } else {
                            soundEnabled = true;
                        }
                        dirty = true;
                        needsRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 30) {
                        if (vibrateOn) {
                            vibrateOn = false;
                        } else {
                            vibrateOn = true;
                        }
                        dirty = true;
                        needsRedraw = true;
                    } else if ((menuItems[cursor] & 268435455) == 7) {
                        blockPlaying = false;
                        pendingAction = 4;
                        nextScreen = 21;
                    } else if ((menuItems[cursor] & 268435455) == 19) {
                        // Entries 19, 108, 0 and 9 act only after confirmation. They open choices
                        // 34, 67, 64 and 66, whose yes answers are handled in the hasStarted
                        // branch above.
                        pendingAction = 2;
                        showChoice(34, 0);
                    } else if ((menuItems[cursor] & 268435455) == 109) {
                        blockPlaying = false;
                        pendingAction = 4;
                        nextScreen = 23;
                    } else if ((menuItems[cursor] & 268435455) == 108) {
                        pendingAction = 2;
                        showChoice(67, 0);
                    } else if ((menuItems[cursor] & 268435455) == 0) {
                        pendingAction = 2;
                        showChoice(64, 0);
                    } else if ((menuItems[cursor] & 268435455) == 9) {
                        pendingAction = 2;
                        showChoice(66, 0);
                    }
                } else if (itemType == 19) {
                    pendingAction = 4;
                    nextScreen = 15;
                }

                updateScroll();
                // Returning here keeps phase 1 from reaching the painting code.
                return;
            }
        }

        if (phase == 2) {
            if (needsRedraw || canvasVisible) {
                // The background is frame 2 of sprites[65] and is skipped if that layer was not
                // loaded. The menu is centred on the screen's vertical midpoint.
                if (sprites[65] != null) {
                    sprites[65].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0);
                }

                if (!hardMode) drawItems(Layout.screenHeight >> 1, 48);

                needsRedraw = false;
            } else {
                if (!hardMode) {
                    drawSelection(Layout.screenHeight >> 1, 48);
                    setClipRect(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
                }

                dirty = false;
            }
        }
    }

    private static void runSelectionScreen(int phase) {
        int itemType;

        if (phase == 0) {
            // Sets up the help pages: helpPage starts at 0, and two arrow animations are placed 11
            // pixels in from each side edge, 40 pixels above the middle.
            showOverlay(71, -1, false);
            helpPage = 0;

            if (dialogs[0] == null) dialogs[0] = new Animation();
            if (dialogs[2] == null) dialogs[2] = new Animation();

            dialogs[0].setSprite(sprites[8]);
            dialogs[0].setAnimation(22, -1);
            dialogs[0].x = 11;
            dialogs[0].y = Layout.halfScreenHeight - 40;
            dialogs[2].setSprite(sprites[8]);
            dialogs[2].setAnimation(24, -1);
            dialogs[2].x = Layout.screenWidth - 11;
            dialogs[2].y = Layout.halfScreenHeight - 40;

            // Four animations are created once and reused. Each one is placed at x 50, with its y
            // taken from the matching tileXsB entry.
            for (int i = 0; i < 4; i++) {
                if (particles[i] == null) particles[i] = new Animation();
            }

            particles[0].setSprite(sprites[7]);
            particles[0].setAnimation(0, -1);
            particles[0].x = 50;
            particles[0].y = Layout.tileXsB[0];
            particles[2].setSprite(sprites[5]);
            particles[2].setAnimation(41, -1);
            particles[2].x = 50;
            particles[2].y = Layout.tileXsB[1];
            particles[3].setSprite(sprites[5]);
            particles[3].setAnimation(15, -1);
            particles[3].x = 50;
            particles[3].y = Layout.tileXsB[2];
            particles[1].setSprite(sprites[5]);
            particles[1].setAnimation(14, -1);
            particles[1].x = 50;
            particles[1].y = Layout.tileXsB[3];
        }

        if (phase == 3) {
            // The animations are dropped on exit, and phase 0 rebuilds them on the next entry.
            dialogs[0] = null;
            dialogs[2] = null;

            for (int i = 0; i < 4; i++) {
                particles[i] = null;
            }
        }

        if (phase == 1) {
            // Codes 3 and 10 step back and codes 4 and 12 step forward through pages 0 to 6,
            // wrapping at both ends. For example, going back from page 0 gives 6, and going
            // forward from 6 gives 0.
            if ((itemType = findFreeTile()) == 3 || itemType == 10) {
                changeScreen(18);

                if (helpPage > 0) {
                    helpPage--;
                } else {
                    helpPage = 6;
                }

                changeScreen(18);
            } else if (itemType == 4 || itemType == 12) {
                changeScreen(18);

                if (helpPage < 6) {
                    helpPage++;
                } else {
                    helpPage = 0;
                }

                changeScreen(18);
            } else if (itemType == 19) {
                changeScreen(11);

                // Input code 19 returns to selection 9 when blockPlaying is set, to 23 when
                // menuState is 23, and to 12 otherwise.
                if (blockPlaying) {
                    setSelection(9);
                } else if (menuState == 23) {
                    setSelection(23);
                } else {
                    setSelection(12);
                }
            }

            dialogs[0].update(frameDelta);
            dialogs[2].update(frameDelta);

            // The four animations are drawn only on page 2, so only that page advances them.
            if (helpPage == 2) {
                particles[0].update(frameDelta);
                particles[1].update(frameDelta);
                particles[2].update(frameDelta);
                particles[3].update(frameDelta);
            }
        }

        if (phase == 2) {
            if (blockPlaying) {
                screenGraphics.setColor(0);
                fillRectOn(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            } else {
                screenGraphics.setColor(0);
                fillRectOn(screenGraphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            }

            // Frame 4 of sprites[65] is the backdrop. This call needs that layer to be non-null,
            // which title and options phase 0 ensure.
            sprites[65].drawFrame(screenGraphics, 4, 0, 0, 0, 0, 0);
            sprites[62].drawText(screenGraphics,
                    getUpperText(stringIndices[helpPage][0]),
                    Layout.screenWidth >> 1, 4, 1);

            // Every page except 2 and 3 shows its body text, stringIndices[helpPage][1], in a
            // panel. drawingPanel is true only while that call runs.
            if (helpPage != 2 && helpPage != 3) {
                drawingPanel = true;
                drawMessagePanel(screenGraphics, sprites[63],
                        getUpperText(stringIndices[helpPage][1]),
                        Layout.screenWidth >> 1, Layout.halfScreenHeight - 40,
                        3, 0, Layout.textWidth, 0, 999, 7);
                drawingPanel = false;
            } else if (helpPage == 2) {
                // particles[0] is moved back to its first row every frame, because the row-3 pass
                // below moves it to a second spot and draws it again.
                particles[0].x = 50;
                particles[0].y = Layout.tileXsB[0];
                particles[0].draw();
                particles[1].draw();
                particles[2].draw();
                particles[3].draw();

                for (int i = 0; i < 4; i++) {
                    sprites[8].drawCell(screenGraphics, 26, 0, 80,
                            Layout.tileYsB[i] - 4, 0, 0, 0);
                    sprites[8].drawCell(screenGraphics, 33, 0,
                            i == 3 ? Layout.tileXsC[2] : 123,
                            Layout.tileYsB[i] - 4, 0, 0, 0);

                    if (i == 3) {
                        particles[0].x = Layout.tileXsC[1];
                        particles[0].y = Layout.tileYsB[i] + 8 + 4;
                        particles[0].draw();
                        sprites[8].drawCell(screenGraphics, 26, 0,
                                Layout.tileXsC[3], Layout.tileYsB[i] - 4, 0, 0, 0);
                        sprites[8].drawFrame(screenGraphics, 24,
                                Layout.tileXsC[4], Layout.tileYsB[i] - 7, 0, 0, 0);
                        sprites[8].drawFrame(screenGraphics, 23,
                                Layout.tileXsC[4] + 12, Layout.tileYsB[i] - 7, 0, 0, 0);
                    } else {
                        showLabel(0, getUpperText(41), 160,
                                Layout.tileYsB[i] - 1, 2);
                    }
                }

                sprites[8].drawFrame(screenGraphics, 24, 86, Layout.tileYsB[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 23, 98, Layout.tileYsB[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 23, 110, Layout.tileYsB[0] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 26, 98, Layout.tileYsB[1] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 24, 98, Layout.tileYsB[2] - 7, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 24,
                        Layout.tileXsC[0] + 12, Layout.tileYsB[3] - 7, 0, 0, 0);
            } else {
                // Page 3 draws two rows shifted 60 pixels down. The connector cell is added only
                // in the second row.
                for (int i = 0; i < 2; i++) {
                    if (i != 0) {
                        sprites[8].drawCell(screenGraphics, 26, 0, 123,
                                Layout.tileYsB[i] - 4 + 60, 0, 0, 0);
                    }

                    sprites[8].drawCell(screenGraphics, 33, 0, 80,
                            Layout.tileYsB[i] - 4 + 60, 0, 0, 0);
                    sprites[8].drawFrame(screenGraphics, 68, 160,
                            Layout.tileXsB[i] + 80, 0, 0, 0);
                }

                sprites[5].drawFrame(screenGraphics, 13, 50,
                        Layout.tileXsB[0] + 60, 0, 0, 0);
                sprites[5].drawFrame(screenGraphics, 11, 50,
                        Layout.tileXsB[1] + 60, 0, 0, 0);
                sprites[8].drawFrame(screenGraphics, 28, 98,
                        Layout.tileYsB[1] - 7 + 60, 0, 0, 0);
            }

            sprites[63].setPalette(1);
            // Draws the page indicator as frame 80 + helpPage, centred using the width of frame
            // 80. This assumes every indicator frame has that width.
            sprites[8].drawFrame(screenGraphics, 80 + helpPage,
                    (Layout.screenWidth >> 1) - (sprites[8].getFrameWidth(80) >> 1),
                    Layout.pageIndicatorY, 0, 0, 0);
            // The arrows are drawn last so that they appear above the page content.
            dialogs[0].draw();
            dialogs[2].draw();
        }
    }
}
