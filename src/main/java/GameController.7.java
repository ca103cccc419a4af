/*
 * Drives two screens of a Canvas-based game, each called with a phase number: 0 sets up, 1 updates
 * once per frame, 2 paints, 3 releases, and 4 restarts music on the info screen. Phase 0 must run
 * before phases 1 and 2, because it creates the AnimPlayer slots those phases use. Phase 3 sets
 * those slots back to null. Both screens share static state: the sprites table, the graphics
 * target, the redrawAll flag, screenState, currentLevel, unlockedLevels and the message fields.
 * updateInfoScreen formats, paginates and shows a text that includes the version. updateLevelEnd
 * frees the level, moves progress forward, saves it, and then shows results or moves on to another
 * state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements Bounds, Layout, Runnable
{
	/**
	 * Both screens compare this with 4, 9 and 16 to choose their key handling and where to go
	 * next.
	 */
	private static int screenState;
	public static int menuIndex;
	private static int introTimer;
	private static int returnMode;
	private static int returnScreen;
	private static int lineHeight;
	private static boolean loadingDone;
	private static String resourcePath;
	private static byte[][][] packData;
	private static short[] frameOffsets;
	public static short[] moduleData;
	private static short[] frameData;
	private static boolean initDone;
	private static boolean keyLocked;
	private static int[] keyStates;
	private static int[] keyHistory;
	private static int[] keyTimes;
	private static int menuSelection;
	private static AnimPlayer[] arrowAnims;
	private static boolean endingReached;
	private static int[] scoreTable;
	private static boolean messageActive;
	private static boolean messageConfirmed;
	private static int messageStep;
	private static int messageTextId;
	private static String messageText;
	private static int messageChoice;
	private static int messageHeight;
	public static boolean soundEnabled;
	static int frameTime;
	public static int difficulty;
	private static int[] levelTimes;
	private static int[] levelScores;
	private static int[] levelBonus;
	private static int[] levelFlags;
	private static int[] levelStars;
	private static int[] levelNameIds;
	private static int[] levelUnlocks;
	private static boolean gameStarted;
	private static boolean campaignStarted;
	private static boolean allLevelsDone;
	private static String versionString;
	private static boolean returnToMenu;
	private static int pageCount;
	private static int currentPage;
	private static AnimPlayer[] resultAnims;
	private static boolean skipResults;
	private static boolean showIntro;
	private static boolean introShown;
	private static int lineCountTotal;
	private static int[] lineBreaks;
	private static boolean drawingPagedText;
	private static int lineCount;
	public static boolean vibrationEnabled;
	public static Sprite[] sprites;
	private static String screenText;
	private static int messageFrame;
	private static long messageStartTime;
	private static boolean redrawAll;
	private static boolean messageRedraw;
	public static int levelMode;
	public static int currentLevel;
	private static int unlockedLevels;
	private static int levelNameId;
	/**
	 * Target for every phase-2 draw call; it starts as null, so it must be assigned before any
	 * painting happens.
	 */
	public static Graphics graphics = null;
	private static boolean fullRedraw;
	static MIDlet midlet;
	static int frameDelta;

	// Paged text screen showing the version; phase 0: init, 1: update, 2: paint, 3: release, 4: stop sound
	private static void updateInfoScreen(int phase)
	{
		if (phase == 0)
		{
			// In state 9 no pack is loaded here, so sprites 64 and 65 are used only if an earlier
			// screen loaded them; painting checks slot 65 for null.
			if (screenState == 9)
			{
				setSoftkeys(71, -1, false);
			}
			else
			{
				setSoftkeys(-1, 23, false);
				// resourcePath is set only while the pack is open, and the sprite slots are filled
				// only when empty, so coming back to this screen reuses sprites already loaded.
				resourcePath = "/17";
				loadPack("/17");
				if (sprites[64] == null)
				{
					sprites[64] = loadSprite(0, 1, true, false);
				}
				if (sprites[65] == null)
				{
					sprites[65] = loadSprite(1, 1, true, false);
				}
				resourcePath = null;
				closePack();
			}

			// Replaces each "%s" followed by one digit N with args[N]; any other '%' is copied as
			// it is. Example: "v%s0 ok" finds '%' at 1 and digit 0, builds "v"+version, jumps to
			// index 4, finds no more '%' and appends " ok".
			if ((screenText = getText(101)) != null)
			{
				// Replace "%sN" with the N-th argument
				String template = screenText;
				String[] args = { midlet.getAppProperty("MIDlet-Version") };
				String result = "";
				String formatted;
				if (template.indexOf('%') < 0)
				{
					formatted = template;
				}
				else
				{
					int start = 0;
					int pos = 0;
					do
					{
						// A '%' in the last position, or no further '%', ends the loop and copies
						// the rest of the template from start.
						if ((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1)
						{
							if (template.charAt(pos + 1) == 's')
							{
								int argIndex = -1;
								// When "%s" ends the string, argIndex stays -1, so pos moves one
								// step past the '%' and the text stays as it is.
								if (pos + 2 < template.length())
								{
									argIndex = template.charAt(pos + 2) - '0';
								}
								if (argIndex >= 0 && argIndex <= 9)
								{
									result = result + template.substring(start, pos) + args[argIndex];
									pos = start = pos + 3;
								}
								else
								{
									pos++;
								}
							}
							else
							{
								pos++;
							}
						}
						else
						{
							result = result + template.substring(start);
							pos = -1;
						}
					} while (pos >= 0);
					formatted = result;
				}
				screenText = formatted;
			}

			// The version property is read once and cached for every later entry.
			if (versionString == null)
			{
				versionString = ((MIDlet) GloftMOUN.instance).getAppProperty("MIDlet-Version");
			}

			// '*' is replaced with the version string
			int starIndex;
			// Only the first '*' is replaced. For example, "Ver *" becomes "Ver " followed by the
			// version.
			if ((starIndex = screenText.indexOf('*')) >= 0)
			{
				screenText = screenText.substring(0, starIndex) + versionString
						+ screenText.substring(starIndex + 1, screenText.length());
			}

			// Lines break at '\n' or '^'; the returned count is kept in lineCount for the paging
			// below.
			lineCount = splitLines(screenText, 0, screenText.length(), new char[] { '\n', '^' }, lineBreaks);
			lineHeight = Layout.LINE_SPACING;
			// The layout runs only while pageCount is still 0, so the page count stays the same
			// across later entries. Integer division by 8 gives the full pages, and one more page
			// is added when lineCountTotal is not a multiple of 8.
			if (pageCount == 0)
			{
				layoutText(screenText, Layout.SCREEN_WIDTH, sprites[63]);
				pageCount = lineCount / 8 + (lineCountTotal % 8 == 0 ? 0 : 1);
			}
			currentPage = 0;

			// Only slots 0 and 2 are used. They are left and right arrows placed 40 pixels either
			// side of the centre at ARROW_Y.
			if (arrowAnims[0] == null)
			{
				arrowAnims[0] = new AnimPlayer();
			}
			if (arrowAnims[2] == null)
			{
				arrowAnims[2] = new AnimPlayer();
			}
			arrowAnims[0].setSprite(sprites[8]);
			arrowAnims[0].setAnim(22, -1);
			arrowAnims[0].x = (Layout.SCREEN_WIDTH >> 1) - 40;
			arrowAnims[0].y = Layout.ARROW_Y;
			arrowAnims[2].setSprite(sprites[8]);
			arrowAnims[2].setAnim(24, -1);
			arrowAnims[2].x = (Layout.SCREEN_WIDTH >> 1) + 40;
			arrowAnims[2].y = Layout.ARROW_Y;

			// Starts track 0 only if it is not already playing, then pauses briefly.
			if (!isSoundPlaying(0))
			{
				playMusic(0, false);
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
			}
			redrawAll = true;
		}

		if (phase == 3)
		{
			// After release, phases 1 and 2 would find null players until phase 0 runs again.
			arrowAnims[0] = null;
			arrowAnims[2] = null;
		}

		if (phase == 1)
		{
			// When sound is on and the track has stopped, it checks again after 100 ms and
			// restarts the track only if it is still silent.
			if (soundEnabled && !isSoundPlaying(0))
			{
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
				if (!isSoundPlaying(0))
				{
					playMusic(0, false);
				}
			}

			int action = getKeyAction();
			// Outside states 9 and 4, action 18, 5 or 11 leaves for state 6 after clearing
			// lineCount and key state. In state 4, action 18 does not return, so paging and the
			// arrow update still run in this frame.
			if (screenState != 9 && screenState != 4)
			{
				if (action == 18 || action == 5 || action == 11)
				{
					lineCount = 0;
					resetInput();
					keyStates[0] = 0;
					setState(6);
					return;
				}
			}
			else
			{
				if (action == 19 && screenState == 9)
				{
					playSfx(11);
					lineCount = 0;
					returnToMenu = true;
					resetInput();
					setState(9);
					return;
				}
				if (action == 18 && screenState == 4)
				{
					setState(20);
					introShown = true;
				}
			}

			// Actions 3 and 10 page back; 4 and 12 page forward. Both wrap around: with 3 pages,
			// moving forward from page 2 gives 3, which is past 2, so it goes to 0.
			if (action != 3 && action != 10)
			{
				if (action == 4 || action == 12)
				{
					playSfx(18);
					if (++currentPage > pageCount - 1)
					{
						currentPage = 0;
					}
					redrawAll = true;
				}
			}
			else
			{
				playSfx(18);
				if (--currentPage < 0)
				{
					currentPage = pageCount - 1;
				}
				redrawAll = true;
			}

			arrowAnims[0].update(frameDelta);
			arrowAnims[2].update(frameDelta);
		}

		if (phase == 2)
		{
			// When nothing changed, only the bottom 44 pixels (counter and arrows) are repainted;
			// a full repaint happens when redrawAll or fullRedraw is set.
			if (!redrawAll && !fullRedraw)
			{
				drawBackground(graphics, 0, Layout.SCREEN_HEIGHT - 44, Layout.SCREEN_WIDTH, 44);
			}
			else
			{
				drawBackground(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			}

			if (sprites[65] != null)
			{
				sprites[65].paintFrame(graphics, 2, 0, 0, 0, 0, 0);
			}

			if (screenText != null)
			{
				drawingPagedText = true;
				if (redrawAll || fullRedraw)
				{
					drawTextPage(graphics, sprites[63], screenText, Layout.SCREEN_WIDTH >> 1, Layout.TEXT_TOP, 3, 0,
							Layout.SCREEN_WIDTH, currentPage << 3, 8, 3);
				}
				drawingPagedText = false;
			}

			// Cleared after painting, so later frames repaint only the footer until a page change
			// sets it again.
			redrawAll = false;
			sprites[63].setPalette(0);
			// The counter starts at 1, so the second of three pages shows "2/3".
			sprites[63].drawString(graphics, (currentPage + 1) + "/" + pageCount, Layout.SCREEN_WIDTH >> 1, Layout.ARROW_Y, 3);
			arrowAnims[0].draw();
			arrowAnims[2].draw();
		}

		if (phase == 4)
		{
			try
			{
				// Stops track 0 and starts it again from the beginning; any error from stopping is
				// ignored.
				AnimPlayer.stopSound(0);
			}
			catch (Exception e)
			{
			}
			playMusic(0, false);
		}
	}

	// Level end / results screen; phase 0: init, 1: update, 2: paint, 3: release
	private void updateLevelEnd(int phase)
	{
		if (phase == 0)
		{
			// The level's resources are freed before sprite 65 is loaded from the pack. Then
			// exactly one of four branches runs: all levels done, level skipped, game over (unless
			// returnMode is 1), or normal results.
			unloadLevel();
			freeResources(true, false);
			System.gc();
			try
			{
				Thread.sleep(10L);
			}
			catch (Exception e)
			{
			}

			resourcePath = "/17";
			loadPack("/17");
			if (sprites[65] == null)
			{
				sprites[65] = loadSprite(1, 1, true, false);
			}
			resourcePath = null;
			closePack();

			// Finishing everything sets the game back to level 1 in mode 1. The first time, it
			// starts the campaign with unlockedLevels at 0 and queues the intro message.
			if (allLevelsDone)
			{
				skipResults = false;
				introTimer = 0;
				redrawAll = true;
				currentLevel = 1;
				levelMode = 1;
				if (!campaignStarted)
				{
					unlockedLevels = 0;
					campaignStarted = true;
					showIntro = true;
				}
				saveProgress();
			}
			else if (isLevelSkipped())
			{
				// For a skipped level, currentLevel moves forward, and unlockedLevels rises by at
				// most one per step. A second step follows if that level is also skipped. Level 4
				// jumps to 9 and 12 jumps to 13, so 3 becomes 4 and then 9.
				menuSelection = 1;
				returnScreen = 15;
				returnMode = 1;
				currentLevel++;
				if (unlockedLevels < currentLevel)
				{
					unlockedLevels++;
				}
				if (isLevelSkipped())
				{
					currentLevel++;
					if (unlockedLevels < currentLevel)
					{
						unlockedLevels++;
					}
				}
				if (currentLevel == 4)
				{
					currentLevel = 9;
				}
				else if (currentLevel == 12)
				{
					currentLevel = 13;
				}
				// With skipResults set, phase 1 only updates messages and phase 2 draws nothing.
				skipResults = true;
			}
			else if (isGameOver() && returnMode != 1)
			{
				// Game over: no softkeys and music 2; phase 1 waits 4 s after
				// GameState.levelEndTime, then moves forward the same way as a skip.
				skipResults = false;
				setSoftkeys(-1, -1, false);
				playMusic(2, false);
			}
			else
			{
				skipResults = false;
				setSoftkeys(71, 23, false);
				playMusic(2, false);
				// Read before currentLevel is increased, so the results name the level that was
				// just finished.
				levelNameId = levelNameIds[currentLevel];
				// The four players are drawn in the order 0, 2, 3, 1, matching rows 0 to 3 of
				// RESULT_ROW_Y.
				for (int i = 0; i < 4; i++)
				{
					if (resultAnims[i] == null)
					{
						resultAnims[i] = new AnimPlayer();
					}
				}

				resultAnims[0].setSprite(sprites[7]);
				resultAnims[0].setAnim(0, -1);
				resultAnims[0].x = 60;
				resultAnims[0].y = Layout.RESULT_ROW_Y[0] + 4;

				resultAnims[2].setSprite(sprites[5]);
				resultAnims[2].setAnim(41, -1);
				resultAnims[2].x = 60;
				resultAnims[2].y = Layout.RESULT_ROW_Y[1];

				resultAnims[3].setSprite(sprites[5]);
				resultAnims[3].setAnim(15, -1);
				resultAnims[3].x = 60;
				resultAnims[3].y = Layout.RESULT_ROW_Y[2];

				resultAnims[1].setSprite(sprites[5]);
				resultAnims[1].setAnim(14, -1);
				resultAnims[1].x = 60;
				resultAnims[1].y = Layout.RESULT_ROW_Y[3];

				currentLevel++;
				// unlockedLevels works as a step counter. Each value rises only when the new level
				// is the one for that step (2, 3, 10, 11, 14, 16) and either no campaign has
				// started or levelMode is not 0. Example: with value 2, finishing level 9 gives
				// level 10, so the value becomes 3.
				switch (unlockedLevels)
				{
					case 0:
						if (currentLevel == 2)
						{
							if (campaignStarted)
							{
								if (levelMode != 0)
								{
									unlockedLevels++;
								}
							}
							else
							{
								unlockedLevels++;
							}
						}
						break;
					case 1:
						if (currentLevel == 3)
						{
							if (campaignStarted)
							{
								if (levelMode != 0)
								{
									unlockedLevels++;
								}
							}
							else
							{
								unlockedLevels++;
							}
						}
						break;
					case 2:
						if (currentLevel == 10)
						{
							if (campaignStarted)
							{
								if (levelMode != 0)
								{
									unlockedLevels++;
								}
							}
							else
							{
								unlockedLevels++;
							}
						}
						break;
					case 3:
						if (currentLevel == 11)
						{
							if (campaignStarted)
							{
								if (levelMode != 0)
								{
									unlockedLevels++;
								}
							}
							else
							{
								unlockedLevels++;
							}
						}
						break;
					case 4:
						if (currentLevel == 14)
						{
							if (campaignStarted)
							{
								if (levelMode != 0)
								{
									unlockedLevels++;
								}
							}
							else
							{
								unlockedLevels++;
							}
						}
						break;
					case 5:
						if (currentLevel == 16 && (!campaignStarted || levelMode != 0))
						{
							unlockedLevels++;
						}
						break;
					default:
						break;
				}

				// After the unlock check, one skipped level is passed over and the 4→9 and 12→13
				// jumps are applied.
				if (isLevelSkipped())
				{
					currentLevel++;
				}
				if (currentLevel == 4)
				{
					currentLevel = 9;
				}
				else if (currentLevel == 12)
				{
					currentLevel = 13;
				}
			}
			// Runs for every branch, so the all-levels-done branch saves twice.
			saveProgress();
		}

		if (phase == 1)
		{
			if (skipResults)
			{
				updateMessages();
				return;
			}

			// A confirmed message is handled before any other input. Message 84 goes to state 6
			// unless the ending was reached. Message 106 with choice 1 frees level data, clears
			// sprites 0–20 except 5, 7 and 8, and clears sprite 58, then returns to the menu.
			if (messageConfirmed)
			{
				messageConfirmed = false;
				messageStartTime = 0L;
				messageFrame = 1;
				if (messageTextId == 84)
				{
					if (endingReached)
					{
						resetInput();
						return;
					}
					playSfx(11);
					setState(6);
					redrawAll = true;
					return;
				}
				if (endingReached && messageTextId == 106 && messageChoice == 1)
				{
					resetInput();
					clearLevelData();
					for (int i = 0; i < 21; i++)
					{
						if (i != 8 && i != 5 && i != 7)
						{
							sprites[i] = null;
						}
					}
					for (int i = 0; i < 1; i++)
					{
						AnimPlayer.releaseAll();
					}
					sprites[58] = null;
					resetMenu();
					try
					{
						AnimPlayer.stopSound(0);
					}
					catch (Exception e)
					{
					}
					setState(6);
					redrawAll = true;
					return;
				}
			}

			if (allLevelsDone)
			{
				// State 16 enters this path without a key press. If the intro text has not been
				// shown yet, it goes to state 4 with 16 as the return screen.
				if (isActionPressed(18) || screenState == 16)
				{
					playSfx(11);
					if (!introShown)
					{
						returnMode = 2;
						returnScreen = 16;
						setState(4);
						return;
					}
					if (!showIntro)
					{
						// At the ending, message 106 is wrapped to SCREEN_WIDTH - 22. measureText
						// must run before messageHeight is read from Sprite.lastTextHeight.
						if (endingReached)
						{
							messageFrame = 1;
							messageStartTime = 0L;
							setSoftkeys(-1, 75, false);
							messageStep = 0;
							messageTextId = 106;
							messageText = getText(106);
							screenText = sprites[62].wrapText(messageText, Layout.SCREEN_WIDTH - 22);
							sprites[62].measureText(screenText, null);
							messageHeight = Sprite.lastTextHeight;
							redrawAll = true;
							messageRedraw = true;
							messageStep = 2;
							messageActive = true;
							redrawAll = true;
							resetInput();
							return;
						}
						if (screenState == 16)
						{
							setState(6);
							redrawAll = true;
							return;
						}
						returnMode = 2;
						returnScreen = 16;
						setState(4);
						redrawAll = true;
						return;
					}

					// Shows the intro message 84 once, then resets stats and restarts the campaign
					// at level 1 in mode 1.
					showIntro = false;
					messageFrame = 1;
					messageStartTime = 0L;
					messageStep = 0;
					messageTextId = 84;
					messageText = getText(84);
					screenText = sprites[62].wrapText(messageText, Layout.MESSAGE_WIDTH - 20);
					sprites[62].measureText(screenText, null);
					messageHeight = Sprite.lastTextHeight;
					redrawAll = true;
					messageRedraw = true;
					messageActive = true;
					redrawAll = true;
					GameState.resetStats();
					campaignStarted = true;
					unlockedLevels = 0;
					currentLevel = 1;
					levelMode = 1;
					saveProgress();
				}
			}
			else if (isGameOver() && returnMode != 1)
			{
				// A 4000 ms wait from the level end time before moving on by itself.
				if (System.currentTimeMillis() - GameState.levelEndTime > 4000L)
				{
					menuSelection = 1;
					returnScreen = 15;
					returnMode = 1;
					currentLevel++;
					if (unlockedLevels < currentLevel)
					{
						unlockedLevels++;
					}
					if (isLevelSkipped())
					{
						currentLevel++;
						if (unlockedLevels < currentLevel)
						{
							unlockedLevels++;
						}
					}
					if (currentLevel == 4)
					{
						currentLevel = 9;
					}
					else if (currentLevel == 12)
					{
						currentLevel = 13;
					}
					skipResults = true;
				}
			}
			else
			{
				resultAnims[0].update(frameDelta);
				resultAnims[2].update(frameDelta);
				resultAnims[3].update(frameDelta);
				resultAnims[1].update(frameDelta);
				int action;
				// Action 18 sets the return fields and saves without calling setState here; action
				// 19 goes to state 4, which returns to screen 6.
				if ((action = getKeyAction()) == 18)
				{
					if (isMusicPlaying())
					{
						AnimPlayer.stopSound(0);
					}
					playSfx(11);
					menuSelection = 1;
					returnScreen = 15;
					returnMode = 1;
					saveProgress();
				}
				else if (action == 19)
				{
					AnimPlayer.stopSound(0);
					playSfx(11);
					saveProgress();
					returnMode = 2;
					returnScreen = 6;
					setState(4);
				}
			}
			updateMessages();
		}

		if (phase == 2)
		{
			// Skipped results paint nothing, so the previous frame stays on screen.
			if (skipResults)
			{
				return;
			}

			drawBackground(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			if (allLevelsDone)
			{
				if (!introShown)
				{
					drawBackground(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
					// While introTimer is below 4000, a black screen with frame 4 of sprite 65 and
					// text 81 is shown.
					if (introTimer < 4000)
					{
						playMusic(2, false);
						setSoftkeys(-1, 23, false);
						drawBackground(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
						graphics.setColor(0);
						fillArea(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
						sprites[65].paintFrame(graphics, 4, 0, 0, 0, 0, 0);
						sprites[62].drawStringWrapped(graphics, getText(81), Layout.SCREEN_WIDTH >> 1, Layout.SCREEN_HEIGHT >> 1, 3);
					}
					else if (messageTextId == 84)
					{
						sprites[62].drawString(graphics, getText(82), Layout.SCREEN_WIDTH >> 1, 8, 1);
					}
				}
			}
			else
			{
				// A fixed background fill. On game over only the title is drawn, lower down at
				// FAIL_TEXT_Y.
				graphics.setColor(1973790);
				fillArea(graphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				if (isGameOver() && returnMode != 1)
				{
					sprites[62].drawString(graphics, getText(42), Layout.SCREEN_WIDTH >> 1, Layout.FAIL_TEXT_Y, 1);
				}
				else
				{
					sprites[62].drawString(graphics, getText(42), Layout.SCREEN_WIDTH >> 1, 4, 1);
					sprites[63].setPalette(1);
					// Name texts start at id 110, so levelNameId 1 shows text 110.
					sprites[63].drawString(graphics, getText(110 + (levelNameId - 1)), Layout.SCREEN_WIDTH >> 1, 31, 1);

					// Each result row: icon, separator and a three-digit value
					resultAnims[0].draw();
					// Each value is drawn as three digits using frames 23 + digit, 12 pixels
					// apart. For example, 47 gives frames 23, 27 and 30, so the range is 0 to 999.
					sprites[8].paintModule(graphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[0] + 3, 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.enemiesKilled / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.enemiesKilled % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.enemiesKilled % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[0], 0, 0, 0);

					resultAnims[2].draw();
					sprites[8].paintModule(graphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[1] + 3, 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.coinsCollected / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.coinsCollected % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.coinsCollected % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[1], 0, 0, 0);

					resultAnims[3].draw();
					sprites[8].paintModule(graphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[2] + 3, 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.itemsFound / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.itemsFound % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.itemsFound % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[2], 0, 0, 0);

					resultAnims[1].draw();
					sprites[8].paintModule(graphics, 26, 0, 113, Layout.RESULT_DIGIT_Y[3] + 3, 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.shotsFired / 100, Layout.DIGIT_X, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.shotsFired % 100 / 10, Layout.DIGIT_X + 12, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
					sprites[8].paintFrame(graphics, 23 + GameState.shotsFired % 10, Layout.DIGIT_X + 24, Layout.RESULT_DIGIT_Y[3], 0, 0, 0);
				}
			}
		}

		if (phase == 3)
		{
			// After release, the result players and sprite 65 are gone until phase 0 loads them
			// again.
			for (int i = 0; i < 4; i++)
			{
				resultAnims[i] = null;
			}
			sprites[65] = null;
		}
	}
}
