/*
 * Runs the game as a full-screen canvas. A background thread repaints at a fixed frame interval,
 * and each paint ages the per-slot key counters, measures frame time, steps the game stages and
 * draws the overlays. The key callbacks only write to readBuffer. paint takes a snapshot of it
 * into recordBuffer, so one frame sees a steady input state. Text drawing works in two steps:
 * layoutText first wraps a string into start/end offset pairs kept in shared static arrays, then
 * drawTextBlock draws a window of those lines, with optional inline palette spans and a typewriter
 * character limit. The constructor must build the key maps, and startThread must allocate the key
 * buffers before the thread starts, because paint and the key callbacks index them.
 */
import com.nokia.mid.ui.DeviceControl;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements Bounds, Layout, Runnable
{
	private static int prevState;
	public static int frameTick;
	private static int mapIndex;
	private static boolean dirty2;
	private static boolean initialized;
	private static int frameCount;
	private static int elapsedTime;
	public static int cursorX;
	public static int cursorY;
	private static boolean stateFlag;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	public static byte[] sharedBytes;
	private static boolean optionFlag;
	private static int commandKey;
	private static int lastAction;
	private static boolean dirty3;
	private static int[] primaryValues;
	private static int[] secondaryValues;
	private static int menuState2;
	private static boolean hardMode;
	private static boolean hasStarted;
	private static int cursorColumn;
	private static int lastKey;
	private static int dialogChoice;
	private static int mode;
	private static String platformName;
	public static boolean soundEnabled;
	private static boolean isLoaded;
	static boolean sticky2;
	static int auxCounter;
	public static int sharedValue;
	private static boolean extraFlag;
	private static boolean bossAlive;
	/**
	 * Number of entries layoutText wrote into particleX, two per wrapped line, so the line count
	 * is heightCache / 2.
	 */
	private static int[] primaryTable;
	private static int[] secondaryTable;
	private static int[] tertiaryTable;
	private static int[] stateTracks;
	/**
	 * Start/end character offsets of each wrapped line, stored in pairs; an empty line is stored
	 * as -2, -2.
	 */
	static int[] sharedTable;
	private static int[] particleX;
	/**
	 * Last string passed to layoutText; an equal string skips the relayout and reuses the cached
	 * line offsets.
	 */
	private static int heightCache;
	/**
	 * Receives from scanDelimiters the positions of the newline and '^' separators in the laid-out
	 * text.
	 */
	private static String infoText;
	/**
	 * Receives from scanDelimiters the word-separator positions inside the line being wrapped.
	 */
	private static int[] charWidths;
	/**
	 * Typewriter limit: the most characters shown from the first visible line; -1 shows the whole
	 * text.
	 */
	private static int[] particleLife;
	private static int lastChoice;
	private static boolean drawingPanel;
	private static boolean flagO2;
	private static int[] playerPos;
	static int popupState;
	private static int popupTimer;
	private static int popupFrame;
	private static int popupX;
	private static int popupY;
	private static int popupType;
	public static BitmapFont[] sprites;
	private static String statusText;
	private static int frameLimit2;
	private static long startTime2;
	private static boolean dirty;
	private static boolean refreshPending;
	private static boolean isWon;
	private static int pendingAction;
	private static int queuedCount;
	private static int pendingArg;
	private static long lastTime;
	public static int gameState;
	public static int subState;
	private static int lastInputTime;
	private static int lightsTimeout;
	public static int gameSpeed2;
	public static Graphics screenGraphics = null;
	private static Graphics backBuffer = null;
	static boolean firstRun;
	static int drawPhase;
	private static long frameStartMs;
	private static boolean canvasVisible;
	private static int screenW = 240;
	private static int screenH = 320;
	private static Display display;
	private static boolean isActive;
	static MIDlet midlet;
	private static int fps = 33;
	private long elapsedTime2;
	static int frameDelta;
	private static long lastFrameMs;
	private static int tickAccum;
	static int paintCount;

	private static byte[] recordBuffer;
	private static byte[] readBuffer;
	private static int dataOffset;
	/**
	 * Slot count for both key buffers.
	 */
	private static Hashtable byteCacheA, byteCacheB;
	private static int fontHeight2 = 25;
	private static Random random;
	private static byte[][] chunkData;

	/**
	 * Draws lineCount wrapped lines starting at line userAnchor and returns true once that window
	 * reaches the last line, or when there is nothing to draw. Example: heightCache 10 gives 5
	 * lines; with userAnchor 3 and lineCount 4, 3 + 4 = 7 passes 5, so c = 4 - 2 = 2 lines are
	 * used for vertical placement.
	 */
	private static boolean drawTextBlock(Graphics graphics, BitmapFont font, String text, int tx, int ty, int anchor, int color, int width, int userAnchor, int lineCount, int lineGap)
	{
		if (text == null)
		{
			return true;
		}
		else
		{
			layoutText(text, width, font);
			if (heightCache <= 0)
			{
				return true;
			}

			int c;
			if (lineCount < heightCache / 2)
			{
				if (userAnchor + lineCount > heightCache >> 1)
				{
					c = lineCount - ((userAnchor + lineCount) - (heightCache >> 1));
				}
				else
				{
					c = lineCount;
				}
			}
			else
			{
				c = heightCache >> 1;
			}

			int line_height = font.getLineHeight();
			line_height += font.getLineGap();

			// Anchor bit 2 centres the block on ty and bit 32 places its bottom there. Example:
			// step 14, lineGap 2, c 2 gives block height 26, so ty moves up by 13 - 7 = 6.
			if ((anchor & 2) != 0)
			{
				ty = ty - ((line_height + lineGap) * c - lineGap) / 2 + ((line_height + lineGap) >> 1);
			}
			else if ((anchor & 32) != 0)
			{
				ty = ty - ((line_height + lineGap) * c - lineGap);
			}

			boolean truncated = false;
			int yt = ty;
			int gb_idx2 = 0;
			// Offset where the first visible line starts; the typewriter limit is counted from
			// here.
			int user3 = particleX[userAnchor << 1];
			// Index of the last pair to draw, clamped to the final line's pair.
			int user2 = Math.min((userAnchor + lineCount - 1) << 1, heightCache - 2);

			for (int user = userAnchor << 1; user <= user2; user += 2)
			{
				int result;
				if ((result = particleX[user + 1]) >= particleX[heightCache - 1])
				{
					result = particleX[heightCache - 1] - 1;
				}

				// limit the number of visible characters (typewriter effect)
				if (lastChoice >= 0 && result - user3 > lastChoice)
				{
					result = user3 + lastChoice;
					truncated = true;
				}
				int lineStart = particleX[user];

				// Panel mode draws the line one character at a time so that each marked span can
				// take its own palette.
				if (drawingPanel && lineStart <= result)
				{
					int[] arrstartStack = new int[20];
					boolean whatt = false;
					int arrstartid = 0;
					int[] arrcolorStack = new int[10];
					int cumulativeStringWidth = 0;

					String wtext = text.substring(lineStart, result);
					char localCharArray1[] = wtext.toCharArray();

					// "<n...>" marks a span drawn with palette n
					for (int i = 0; i < localCharArray1.length; i++)
					{
						if (localCharArray1[i] == '<')
						{
							// A span begins two characters after '<'; the digit that follows gives
							// the span's palette index.
							arrstartStack[(arrstartid << 1)] = i + 2;
							arrcolorStack[arrstartid] = localCharArray1[(i + 1)] - '0';
							// Markup characters become '^', which the drawing loop skips and the
							// width sum leaves out.
							localCharArray1[i] = '^';
							localCharArray1[(i + 1)] = '^';
							if (wtext.charAt(i) == '<')
							{
								whatt = true;
							}else
							{
								playerPos[(gb_idx2++%3)] = yt - 7;
							}
						}
						else if (wtext.charAt(i) == '>')
						{
							arrstartStack[((arrstartid << 1) + 1)] = i - 1;
							arrstartid++;
							localCharArray1[i] = '^';
						}
						else if ((localCharArray1[i] != '\n') && (localCharArray1[i] != '^'))
						{
							cumulativeStringWidth += font.getCharWidth(wtext.charAt(i));
						}
						// Once the running width goes past width, every later space is turned into
						// a newline.
						if ((cumulativeStringWidth > width) && (localCharArray1[i] == ' '))
						{
							localCharArray1[i] = '\n';
						}
					}
					int off2 = tx;
					int aanchor = anchor;
					// Anchor bit 1 centres the measured line on the screen, and bit 8 right-aligns
					// it at tx. Either bit is then cleared, because characters are placed left to
					// right from off2.
					if ((aanchor & 0x1) != 0)
					{
						off2 = tx - Layout.screenCenterX + (Layout.screenWidth - cumulativeStringWidth) / 2;
						aanchor &= 0xFFFFFFFE;
					}
					else
					{
						if ((aanchor & 0x8) != 0)
						{
							off2 = tx - cumulativeStringWidth;
							aanchor &= 0xFFFFFFF7;
						}
					}
					aanchor |= 0x4;
					int tick = 0;

					for (int z = 0; z < localCharArray1.length; z++)
					{
						if (whatt)
						{
							// Outside the current span the base colour is used; on the first
							// character after the span ends, tick moves on to the next span.
							if ((z < arrstartStack[(tick << 1)]) || (z > arrstartStack[((tick << 1) + 1)]))
							{
								if ((z == arrstartStack[(tick << 1) + 1] + 1) &&
										(arrstartStack[(tick << 1) + 1] != 0))
								{
									tick++;
								}
								font.setPalette(color);
							}
							else
							{
								if (flagO2)
								{
									font.setPalette(arrcolorStack[tick]);
								}
							}
						}
						else
						{
							font.setPalette(color);
						}
						if (localCharArray1[z] != '^')
						{
							// The BitmapFont range fields limit the draw to character z. They are
							// reset to -1 at once so later draws are not limited.
							BitmapFont.rangeStart = z;
							BitmapFont.rangeEnd = z + 1;
							font.drawTextChars(graphics, null, localCharArray1, off2, yt, aanchor, true, true);
							BitmapFont.rangeStart = -1;
							BitmapFont.rangeEnd = -1;
							off2 += font.getCharWidth(localCharArray1[z]);
						}
					}

				}
				else
				{
					// Without panel mode the whole line is drawn in one call, limited by the range
					// fields to its offsets.
					BitmapFont.rangeStart = lineStart;
					BitmapFont.rangeEnd = result;
					font.setPalette(color);
					font.drawText(screenGraphics, text, tx, yt, anchor);
				}

				if (truncated)
				{
					break;
				}

				yt += line_height + lineGap;
			}

			// While the limit cuts the text, each call shows one more character; when the text
			// fits fully, the limit is turned off.
			if (lastChoice >= 0)
			{
				if (truncated)
				{
					lastChoice++;
				}
				else
				{
					lastChoice = -1;
				}
			}

			BitmapFont.rangeStart = -1;
			BitmapFont.rangeEnd = -1;

			return userAnchor + lineCount >= heightCache / 2;
		}
	}

	/**
	 * Records every position from start up to length - 1 that holds one of the delimiter
	 * characters into out[1..]. out[0] is start - 1 and the final entry is length, so segment i
	 * spans out[i] + 1 to out[i + 1]. Returns the segment count. Example: "ab\ncd" with '\n' gives
	 * out = [-1, 2, 5] and returns 2.
	 */
	private static int scanDelimiters(String textIn, int start, int length, char[] ignored, int[] out)
	{
		int len = 0;
		out[0] = start - 1;

		for (int cidx = 0, ignlen = ignored.length; start < length; start++)
		{
			for (cidx = ignlen - 1; cidx >= 0; cidx--)
			{
				if (textIn.charAt(start) == ignored[cidx])
				{
					out[++len] = start;
					break;
				}
			}
		}

		out[++len] = length;
		return len;
	}

	/**
	 * Splits the input at newline and '^', then wraps each piece greedily by word width, filling
	 * particleX and heightCache. The result is cached by string content.
	 */
	private static void layoutText(String input, int width, BitmapFont font)
	{
		if (infoText != null && infoText.equals(input))
		{
			return;
		}
		if (input == null)
		{
			return;
		}

		infoText = input;
		char[] asplit = {'\n', '^'};
		int amount = scanDelimiters(input, 0, input.length(), asplit, charWidths);
		int lineIdx = 0;

		for (int a = 0; a < amount; a++)
		{
			// Two adjacent separators give an empty line, marked with -2 offsets.
			if (charWidths[a + 1] - charWidths[a] == 0)
			{
				particleX[lineIdx] = -2;
				particleX[lineIdx + 1] = -2;
				lineIdx += 2;
			}
			else
			{
				int word = charWidths[a] + 1;
				char[] lsplit = {' ', '^'};
				int smth = scanDelimiters(input, charWidths[a] + 1, charWidths[a + 1], lsplit, particleLife);

				int curwidth = 0;
				for (int b = 0; b < smth; b++)
				{
					int postword = particleLife[b + 1];
					boolean exists = false;
					char chr;
					// If the character at the boundary is not a separator, it is kept in this
					// line, and exists makes the next line start on it.
					if (postword < input.length() && postword >= 0 &&
							(chr = input.charAt(postword)) != ' ' && chr != '\n' && chr != '^')
					{
						exists = true;
						postword++;
					}

					// Each word adds one space width plus its own measured width.
					curwidth += font.getCharWidth(' ') + measureSegment(font, input, particleLife[b] + 1, particleLife[b + 1]);

					// The last word closes the line, with its end one past the final boundary.
					if (b >= smth - 1)
					{
						postword++;
						particleX[lineIdx] = word;
						particleX[lineIdx + 1] = postword;
						lineIdx += 2;
					}
					else
					{
						// wrap when the next word no longer fits
						if (curwidth + font.getCharWidth(' ') + measureSegment(font, input, particleLife[b + 1] + 1, particleLife[b + 2]) > width)
						{
							curwidth = 0;
							particleX[lineIdx] = word;
							particleX[lineIdx + 1] = postword;
							word = postword + 1;
							if (exists)
							{
								word--;
							}
							lineIdx += 2;
						}
					}
				}
			}
		}
		heightCache = lineIdx;
	}

	/**
	 * Measures characters start to end through the BitmapFont range fields, and returns the width
	 * the font leaves in measuredWidth. In panel mode a segment that begins with markup leaves out
	 * the leading "<n" and the closing character.
	 */
	private static int measureSegment(BitmapFont font, String text, int start, int end)
	{
		if (drawingPanel)
		{
			String substr = text.substring(start, end);
			if (substr.indexOf("<") == 0)
			{
				start += 2;
				end--;
			}
		}
		BitmapFont.rangeStart = start;
		BitmapFont.rangeEnd = end;
		font.measureText(text, null);
		return BitmapFont.measuredWidth;
	}

	/**
	 * A negative x keeps x as given and uses a fixed y a quarter down the screen plus 36.
	 * Otherwise the world position is turned into screen space by subtracting the camera offset,
	 * and y is moved down 45.
	 */
	private static void openPopup(int x, int y, int type)
	{
		if (x < 0)
		{
			popupX = x;
		}
		else
		{
			popupX = x - Camera.offsetX;
		}
		if (x < 0)
		{
			popupY = Layout.screenHeight / 4 + 36;
		}
		else
		{
			popupY = y - Camera.offsetY + 45;
		}
		popupState = 1;
		popupType = type;
		popupTimer = 0;
		popupFrame = 0;
	}

	/**
	 * Does nothing when no popup is open.
	 */
	private static void closePopup()
	{
		if (popupState == 0)
		{
			return;
		}
		popupState = 0;
		popupTimer = 0;
	}

	/**
	 * Sets the same popup state as openPopup and can be called from other classes.
	 */
	public static void showPopup(int x, int y, int type)
	{
		if (x < 0)
		{
			popupX = x;
		}
		else
		{
			popupX = x - Camera.offsetX;
		}
		if (x < 0)
		{
			popupY = Layout.screenHeight / 4 + 36;
		}
		else
		{
			popupY = y - Camera.offsetY + 45;
		}
		popupState = 1;
		popupType = type;
		popupTimer = 0;
		popupFrame = 0;
	}

	public static boolean isStartupState()
	{
		return gameState < 2;
	}

	private static boolean isSpecialState()
	{
		// Only the eight listed states return true.
		if (gameState != 0 && gameState != 3 && gameState != 7 && gameState != 8 && gameState != 11
				&& gameState != 14 && gameState != 16 && gameState != 19)
		{
			return false;
		}
		return true;
	}

	private static boolean isFinalState()
	{
		return gameState == 18;
	}

	// starts the track assigned to the current game state unless it is already playing
	private static void playStateMusic()
	{
		// The track comes from stateTracks indexed by gameState, so the table must cover every
		// state value.
		int track = stateTracks[gameState];
		if (soundEnabled)
		{
			try
			{
				if (isMusicPlaying())
				{
					if (Animation.getCurrentTrack() == track)
					{
						return;
					}
					try
					{
						Animation.stop(0);
					} catch (Exception exception) {}
				}
				playMusic(track, 1);
				return;
			} catch (Exception exception)
			{
				return;
			}
		}
	}

	public static void resetView()
	{
		subState = 0;
		Camera.reset();
	}

	GameController(Object midletObject, Object displayObject)
	{
		super();
		// drawPhase -1 means the thread is not running; startThread checks it so it starts only
		// once.
		drawPhase = -1;
		isActive = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		attachDisplay();
		byteCacheB = new Hashtable();
		byteCacheA = new Hashtable();
		// key code -> key slot
		byteCacheA.put(new Integer(48), new Integer(6));
		byteCacheA.put(new Integer(49), new Integer(7));
		byteCacheA.put(new Integer(50), new Integer(1));
		byteCacheA.put(new Integer(51), new Integer(9));
		byteCacheA.put(new Integer(52), new Integer(3));
		byteCacheA.put(new Integer(53), new Integer(5));
		byteCacheA.put(new Integer(54), new Integer(4));
		byteCacheA.put(new Integer(55), new Integer(13));
		byteCacheA.put(new Integer(56), new Integer(2));
		byteCacheA.put(new Integer(57), new Integer(15));
		byteCacheA.put(new Integer(35), new Integer(17));
		byteCacheA.put(new Integer(42), new Integer(16));
		byteCacheA.put(new Integer(-6), new Integer(18));
		byteCacheA.put(new Integer(-7), new Integer(19));
		byteCacheA.put(new Integer(-8), new Integer(24));
		// game action -> key slot
		byteCacheB.put(new Integer(-5), new Integer(5));
		byteCacheB.put(new Integer(-1), new Integer(1));
		byteCacheB.put(new Integer(-2), new Integer(2));
		byteCacheB.put(new Integer(-3), new Integer(3));
		byteCacheB.put(new Integer(-4), new Integer(4));
		lastFrameMs = System.currentTimeMillis();
		elapsedTime2 = lastFrameMs;
		frameTick = 1;
		prevState = -1;
		mapIndex = -1;
		dirty2 = false;
		// Set so that the first paint runs stage 0.
		initialized = true;
		frameCount = 0;
		elapsedTime = 0;
	}

	/**
	 * Releases the fonts in the used slots and reloads all of them from bank 1. Unless releaseAll
	 * is set, slot 1 is kept when secondSet is false and slot 2 is kept when it is true. Platforms
	 * whose name contains the checked string skip all of this.
	 */
	private static void reloadFonts(boolean releaseAll, boolean secondSet)
	{
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.toLowerCase().indexOf("nokiax2") != -1)
		{
			return;
		}
		for (int i = 0; i < 21; i++)
		{
			if (isFontSlotUsed(i) && (releaseAll || secondSet || i != 1) && (releaseAll || !secondSet || i != 2) && sprites[i] != null)
			{
				sprites[i].release();
			}
		}
		BitmapFont.selectBank(1);
		BitmapFont.loadBank(1, 45);
		for (int i = 0; i < 21; i++)
		{
			if (isFontSlotUsed(i) && sprites[i] != null)
			{
				sprites[i].reload(1);
			}
		}
	}

	/**
	 * Slots 62 and 63, the overlay fonts, are reloaded from bank 0.
	 */
	private static void reloadDebugFonts()
	{
		sprites[62].release();
		sprites[63].release();
		BitmapFont.selectBank(0);
		BitmapFont.loadBank(0, 20);
		sprites[62].reload(0);
		sprites[63].reload(0);
	}

	protected final void startThread()
	{
		if (drawPhase >= 0)
		{
			return;
		}

		screenW = 240;
		screenH = 320;

		// Both key buffers are allocated here, one byte per slot, before the thread first calls
		// paint.
		recordBuffer = new byte[fontHeight2];
		readBuffer = new byte[fontHeight2];

		long currentMillis = System.currentTimeMillis();
		if (random == null)
		{
			random = new Random(currentMillis);
		}
		else
		{
			random.setSeed(currentMillis);
		}

		// drawPhase 0 marks the loop as running; setting it negative makes run exit.
		drawPhase = 0;
		(new Thread(this)).start();
	}

	public final void hideNotify()
	{
		tick();
	}

	public final void showNotify()
	{
		resume();
	}

	public final void sizeChanged(int w, int h)
	{
		screenW = w;
		screenH = h;
	}

	private void attachDisplay()
	{
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this)
		{
			display.setCurrent(this);
		}
	}

	public final void run()
	{
		try
		{
			attachDisplay();

			// isActive is cleared so that paint may run. The loop lasts until drawPhase goes
			// negative, either on an exception or from code elsewhere.
			for (isActive = false; drawPhase >= 0;)
			{
				// While firstRun is set the loop only yields and does not paint.
				if (!firstRun)
				{
					repaint();
					serviceRepaints();
					long currentMillis = System.currentTimeMillis();
					// Taking the minimum keeps the wait from stalling if the clock goes backwards.
					elapsedTime2 = Math.min(elapsedTime2, currentMillis);
					// wait out the rest of the frame interval
					while (currentMillis - elapsedTime2 < fps)
					{
						Thread.yield();
						currentMillis = System.currentTimeMillis();
						elapsedTime2 = Math.min(elapsedTime2, currentMillis);
					}
					elapsedTime2 = System.currentTimeMillis();
					continue;
				}

				elapsedTime2 = Math.min(elapsedTime2, System.currentTimeMillis());
				Thread.yield();
			}

		} catch (Exception exception)
		{
			drawPhase = -1;
		}

		// Cleanup on exit: the buffers are dropped and the MIDlet ends.
		recordBuffer = null;
		readBuffer = null;
		chunkData = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics game)
	{
		// isActive keeps paint from running twice at once and from running before the thread loop
		// has started.
		if (!firstRun && !isActive)
		{
			isActive = true;

			// Takes a snapshot of the key counters, then ages them. A released key goes to 0, and
			// a held key counts up to at most 126 so the byte cannot overflow. Slots 18 and above
			// are negated after the increment, so they act once: a fresh press of 1 is seen as 1,
			// becomes -2, and reads as released on the next frame.
			for (int a = 0; a < fontHeight2; a++)
			{
				recordBuffer[a] = readBuffer[a];

				if (readBuffer[a] != 0)
				{
					if (readBuffer[a] < 0)
					{
						readBuffer[a] = 0;
					}
					else if (readBuffer[a] < 126)
					{
						readBuffer[a]++;
						if (a >= 18)
						{
							readBuffer[a] = (byte) -readBuffer[a];
						}
					}
				}
			}
			if (dataOffset > 0)
			{
				// 0x7FFFFFFF is never decreased, so that value keeps clearTiles running every
				// frame.
				if (dataOffset != 0x7FFFFFFF)
				{
					dataOffset -= frameDelta;
				}
				clearTiles();
			}

			frameStartMs = System.currentTimeMillis();
			frameDelta = (int) (frameStartMs - lastFrameMs);
			// The frame delta is clamped to 0..1000 ms, so a stall or a clock jump cannot cause a
			// huge game step.
			if (frameDelta < 0)
				frameDelta = 0;
			if (frameDelta > 1000)
				frameDelta = 1000;
			lastFrameMs = frameStartMs;
			tickAccum += frameDelta;
			paintCount++;
			try
			{
				backBuffer = game;
				screenGraphics = game;

				// find a key that went down this frame
				int pressedKey = -1;
				// Finds the highest slot that went down this frame, that is, whose snapshot value
				// is 1.
				for (int k = fontHeight2 - 1; k >= 0; k--)
				{
					if (recordBuffer[k] == 1)
					{
						pressedKey = k;
						break;
					}
				}
				if (pressedKey != -1)
				{
					lastInputTime = tickAccum;
				}
				// After lightsTimeout ms without a new press, the backlight is set to level 100.
				if (tickAccum - lastInputTime > lightsTimeout)
				{
					DeviceControl.setLights(0, 100);
					lastInputTime = 0;
				}

				// Runs garbage collection every 100 paints.
				if (paintCount % 100 == 0)
					System.gc();
				gameSpeed2 = 16;
				if (initialized)
				{
					initialized = false;
					frameCount = 0;
					elapsedTime = 0;
					runStage(0);
				}
				if (hardMode)
				{
					if (canvasVisible)
					{
						dirty = true;

						if (lastKey == 80)
						{
							dialogChoice = 1;
						}
						else
						{
							dialogChoice = 0;
						}

						frameLimit2 = 0;
						menuState2 = 0;
						startTime2 = 300L;
						hasStarted = false;
					}

					if (!canvasVisible)
					{
						if (mode > 0)
						{
							mode--;
							if (mode == 1)
							{
								isWon = true;
								if (cursorColumn == 2)
								{
									dialogChoice = 1;
								}
								menuState2 = 3;
								hasStarted = true;
							}
						}

						int state;

						switch (state = findFreeTile())
						{
							case 1:
							case 2:
							case 8:
							case 14:
								changeScreen(18);
								break;

							case 5:
							case 11:
								if (frameTick != 20 && (frameTick != 12 || lastKey != 64))
									changeScreen(11);
								break;

							case 19:
								if (frameTick != 20 && lastKey != 66 && lastKey != 34 && lastKey != 77 &&
										lastKey != 63 && lastKey != 67 && lastKey != 64 &&
										(cursorColumn != 1 || !hardMode))
									changeScreen(11);
								break;

							default:
								break;
						}

						// In column 1 these states flip dialogChoice between 0 and 1, keeping the
						// old value in pendingAction.
						if (cursorColumn == 1 && (state == 2 || state == 14 || state == 1 || state == 8))
						{
							pendingAction = dialogChoice;
							dialogChoice = (dialogChoice + 1) % 2;
							dirty = true;
						}

						if ((state == 18 && cursorColumn != 1) || ((state == 5 || state == 11) && cursorColumn != 0))
						{
							mode = 2;
						}

						if (cursorColumn == 2 && state == 18)
						{
							if (frameTick == 20)
								changeScreen(11);
							menuState2 = 2;
							mode = 2;
						}

						updateTransition();

					} else
					{
						mode = 0;
						clearTiles();
					}
					if (dirty && hardMode)
					{
						runStage(2);

						if (!refreshPending && !canvasVisible)
						{
							drawDialog();
						}else{
							drawDialog();
							refreshPending = false;
						}

						// Saves the current command setup, draws with a temporary one chosen by
						// column, then puts the saved values back.
						int savedKey = commandKey;
						int savedAction = lastAction;
						boolean savedFlag = dirty3;
						if (cursorColumn == 1)
						{
							queueCommand(-1, -1, true);
						}else if (cursorColumn != 2)
						{
							queueCommand(-1, 76, true);
						}
						drawCommands();
						queueCommand(savedAction, savedKey, savedFlag);
						dirty = false;
					}
					if (!hardMode)
					{
						clearTiles();
						runStage(1);
					}
				}
				else
				{
					runStage(1);
					if (!hardMode)
					{
						runStage(2);
						drawCommands();
					}
				}
				// A pending screen change runs stage 3, swaps mapIndex into frameTick while
				// keeping the old value in prevState, and sets initialized so the next paint
				// reruns stage 0.
				if (dirty2)
				{
					runStage(3);
					dirty2 = false;
					initialized = true;
					prevState = frameTick;
					frameTick = mapIndex;
					mapIndex = -1;
				}
				frameCount++;
				elapsedTime += frameDelta;
				Animation.update();
				if ((platformName = System.getProperty("microedition.platform")) != null)
				{
					// The matching platforms get fixed cursor values, 16 << 11 = 32768 and -16 *
					// 4352 = -69632; all others use the Layout defaults.
					if (platformName.startsWith("SAMSUNG GT-C330") || platformName.startsWith("NokiaX3-02"))
					{
						cursorX = 16 << 11;
						cursorY = -16 * 4352;
					}
					else
					{
						cursorX = Layout.defaultCursorX;
						cursorY = Layout.defaultCursorY;
					}
				}
				else
				{
					cursorX = Layout.defaultCursorX;
					cursorY = Layout.defaultCursorY;
				}

				if (isLoaded)
				{
					queuedCount++;
					long thisTime;
					// FPS is taken from the time since the previous paint, so 40 ms gives 25. The
					// update is skipped when no millisecond has passed, which avoids dividing by
					// zero.
					if ((thisTime = System.currentTimeMillis()) != lastTime)
					{
						pendingArg = (int) (1000L / (thisTime - lastTime));
					}
					lastTime = thisTime;
					if (sprites[63] != null && sprites[63].widthTable != null)
					{
						int width = Layout.screenWidth;
						int height = Layout.screenHeight;
						setClipRect(screenGraphics, 0, 0, width, height);
						screenGraphics.setColor(0);
						int width2 = Layout.screenWidth / 3;
						fillRectOn(screenGraphics, 0, 0, width2, 20);
						sprites[63].setPalette(1);
						sprites[63].drawText(screenGraphics, "FPS = "+pendingArg, 1, 5, 20);
					}
				}
				if (bossAlive && sticky2)
				{
					sprites[63].drawText(screenGraphics, "Free: " + Runtime.getRuntime().freeMemory() / 1024L, 100, 0, 20);
				}
			}catch (Exception exception)
			{
				drawPhase = -1;
			}
			isActive = false;
		}
		// Cleared on every paint call, even when the frame body was skipped.
		canvasVisible = false;
	}

	protected final void keyPressed(int keyCode)
	{
		int x = keyCode;
		byte deeesired = getCachedByte(x);

		if (readBuffer == null)
		{
			return;
		}

		// A key already held is ignored, so auto-repeat cannot restart its count.
		if (readBuffer[deeesired] > 0)
		{
			return;
		}

		// A release paint has not yet seen is dropped, so the new press starts counting from 1.
		if (readBuffer[deeesired] < 0)
		{
			readBuffer[deeesired] = 0;
		}
		if (readBuffer[deeesired] >= 126)
			return;
		readBuffer[deeesired]++;
	}

	protected final void keyReleased(int keyCode)
	{
		int keyCode2 = keyCode;
		byte deeesired = getCachedByte(keyCode2);

		if (readBuffer == null)
		{
			return;
		}

		// a negative value marks a released key
		if (readBuffer[deeesired] > 0)
		{
			readBuffer[deeesired] = (byte) -readBuffer[deeesired];
		}
	}

}
