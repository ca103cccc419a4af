/*
 * Runs per-frame timed scripts and a scrolling menu for a Canvas-based game, and keeps all of its
 * state in static fields that persist between calls. runScripts advances every active script by
 * one frame, reading frame counters from blockStates, byte blocks from mapData and flag bits from
 * saveData. Each block either fires commands whose timestamp matches the frame or moves the camera
 * or an entity toward a target keyframe. The menu helpers share highScores, cursor, scrollOffset,
 * offsetY and itemCount: setMenu fills the list and calls setCursorRange, moveCursor steps through
 * visible entries, and removeItem hides or deletes entries. queueCommand stores the soft-key
 * labels that drawCommands paints, and updateTransition applies the pending menuState2 change once
 * its timer ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController extends Canvas implements Bounds, Layout, Runnable {
	public static int frameTick;
	public static int subState;
	public static int stateTimer;
	private static boolean started;
	private static int nextScreen;
	private static boolean loaded;
	private static String resourcePath;
	private static byte[][][] mapData;
	private static short[] tileIndices;
	public static short[] blockStates;
	private static short[] blockParams;
	public static byte[] saveData;
	private static boolean draining;
	public static boolean hasLoadedBlock;
	private static int lastKey;
	private static int lastAction;
	private static boolean dirty3;
	private static boolean needsRedraw;
	private static int[] savedCursors;
	private static int[] itemOrder;
	private static int[] highScores;
	private static int cursor;
	private static int scrollOffset;
	private static int itemCount;
	private static int offsetY;
	private static int menuState2;
	private static int colCount;
	private static Animation[] dialogs;
	private static String titleText;
	private static boolean hardMode;
	private static int cursorColumn;
	private static String messageText;
	static byte[] dataBuffer;
	public static boolean soundEnabled;
	public static boolean optionEnabled;
	static Animation[] effects;
	static int effectCount;
	private static int dirtyMask;
	public static int score;
	public static int level;
	private static int[] coordsX;
	private static int[] coordsY;
	private static int[] sizesW;
	private static int[] sizesH;
	private static boolean tutorialDone;
	private static String pendingText;
	private static boolean dialogOpen;
	public static SpriteSheet[] sprites;
	private static String statusText;
	private static int frameLimit2;
	private static long startTime2;
	private static boolean dirty;
	private static boolean isWon;
	private static int pendingAction;
	private static long lastTime;
	public static int menuLevel;
	private static int actionDelay;
	public static Graphics g = null;
	static boolean repaintPending;
	static int frameDelta;
	private static String errorText;

	/**
	 * Returns how many active scripts lack bit 2 in saveData. In each block, block[0] picks the
	 * subject (1 is the camera, 2 and 3 are an entity whose id sits at offset 2), and the last two
	 * bytes hold the offset to resume from. From that offset the block is a list of keyframes,
	 * each a short timestamp, a command count, then opcode bytes with their operands.
	 */
	private static int runScripts() {
		int remaining = 0;
		int numGlobals = tileIndices.length;
		for (int i = 0; i < numGlobals; i++) {
			// A negative counter marks a script that is not running, and completion stores -2
			// here.
			if (blockStates[i] < 0) {
				continue;
			}
			if ((saveData[i] & 2) == 0) {
				remaining++;
			}
			boolean finished = true;
			byte[][] scriptBytecode = mapData[i];
			// The post-increment makes time the frame being run while the stored counter moves on;
			// a stored 5 runs frame 5 and leaves 6.
			short time = blockStates[i]++;
			for (byte[] block : scriptBytecode) {
				int type2 = block[0];
				Unit dispatcher = null;
				short target = -1;
				switch (type2) {
				case 2:
				case 3:
					target = readShort(block, 2);
					dispatcher = Unit.findEntity(target, true);
					// This continue applies to the loop over blocks, so a block whose entity is
					// missing is skipped for this frame and cannot clear finished.
					if (dispatcher == null) {
						continue;
					}
					break;
				default:
					break;
				}
				// Keyframes before the stored offset are already past, so scanning starts there
				// instead of at offset 2.
				int ip = readShort(block, block.length - 2);
				int ipEnd = block.length - 2;
				int steps = 0;
				int nextY = 0;
				short nextTime = -1;
				while (ip < ipEnd) {
					short timestamp = readShort(block, ip);
					// A keyframe still ahead keeps the script running, and if it falls on the very
					// next frame its offset becomes the resume point. The entity also gets flag
					// 32768 while it has pending keyframes, and completion clears that flag.
					if (time < timestamp) {
						finished = false;
						if (time + 1 == timestamp) {
							writeShort(block, block.length - 2, (short) ip);
						}
						if (dispatcher != null) {
							dispatcher.addFlags(32768);
						}
					}
					ip += 2;
					int numOps = block[ip++];
					boolean hasTarget = false;
					// each command: opcode byte followed by its operands
					for (int i2 = 0; i2 < numOps; i2++) {
						int opcode;
						if (ip >= block.length) {
							opcode = block[block.length - 1];
						} else {
							opcode = block[ip++] & 0xff;
						}
						// One-shot commands run only on their exact frame. Position targets are
						// also accepted from later keyframes, so the first upcoming position
						// keyframe becomes the destination.
						boolean mutate = (timestamp == time);
						boolean inits = (timestamp >= time);
						switch (opcode) {
						case 11:
						case 12:
						case 21:
						case 31:
						case 41: {
							short argV = readShort(block, ip);
							ip += 2;
							short argV2 = readShort(block, ip);
							ip += 2;
							if (inits) {
								steps = argV;
								nextY = argV2;
								// For opcode 12, the coordinates are turned into offsets from
								// Layout.originX and Layout.originY.
								if (opcode == 12) {
									steps -= Layout.originX;
									nextY -= Layout.originY;
								}
								nextTime = timestamp;
								hasTarget = true;
							}
							break;
						}
						case 22:
						case 42: {
							int attr = block[ip++] & 0xff;
							if (mutate && dispatcher != null) {
								dispatcher.setAnimation(attr, 0);
							}
							break;
						}
						case 23:
						case 43: {
							int argV = readInt(block, ip);
							ip += 4;
							if (mutate) {
								// Bit 0x800000 is swapped for bit 0x20 before the mask is applied,
								// so 0x800001 becomes 0x21.
								if ((argV & 0x800000) != 0) {
									argV = (argV & 0xff7fffff | 0x20);
								}
								if (dispatcher != null) {
									dispatcher.attribute |= argV;
								}
							}
							break;
						}
						case 24:
						case 44: {
							int argV = readInt(block, ip);
							ip += 4;
							if (mutate) {
								if ((argV & 0x800000) != 0) {
									argV = (argV & 0xff7fffff | 0x20);
								}
								dispatcher.attribute &= ~argV;
							}
							break;
						}
						// Opcodes with no effect here still skip their operand bytes so that ip
						// stays on the next opcode. A wrong size would cause every later command
						// in the block to be misread.
						case 32:
							ip += 2;
							break;
						case 38:
							ip += 2;
							ip += 2;
							break;
						case 39:
							ip += 2;
							ip += 2;
							ip += 2;
							break;
						case 102:
							ip += 2;
							break;
						case 103: {
							short argV = readShort(block, ip);
							ip += 2;
							if (mutate) {
								changeScreen(argV);
							}
							break;
						}
						case 104:
							ip += 2;
							if (mutate) {
								try {
									Animation.stop(0);
								} catch (Exception e) {
								}
							}
							break;
						case 106:
							if (mutate) {
								enterHoldState();
							}
							break;
						case 107:
							if (mutate) {
								startTransition(0);
							}
							break;
						case 108:
							if (mutate) {
								setPauseState(true);
							}
							break;
						case 109: {
							short argV = readShort(block, ip);
							ip += 2;
							if (mutate && !draining) {
								// The effect id is argV plus 117; for example, 3 gives 120. No
								// effect is spawned while draining is set.
								spawnEffect(-1, -1, (argV + 63) + 54);
							}
							break;
						}
						case 110:
							if (mutate) {
								Unit.last.addBehavior(67108864);
							}
							break;
						case 121:
							if (mutate && dispatcher != null) {
								dispatcher.activateAlt();
							}
							break;
						case 122:
							if (mutate && dispatcher != null) {
								dispatcher.resetFlags();
							}
							break;
						case 123:
							ip += 2;
							break;
						case 124: {
							short argV = readShort(block, ip);
							ip += 2;
							if (mutate && !draining) {
								spawnEffect(dispatcher.tileX, dispatcher.bounds[1], (argV + 63) + 54);
							}
							break;
						}
						case 126:
							if (inits) {
								// take the target from the current camera or entity position
								if (type2 == 1) {
									steps = roundFixed8(Unit.cameraX);
									nextY = roundFixed8(Unit.cameraY);
								} else {
									steps = roundFixed8(dispatcher.posX);
									nextY = roundFixed8(dispatcher.posY);
								}
								nextTime = timestamp;
								hasTarget = true;
							}
							break;
						case 127:
							if (inits) {
								dispatcher.clearFlags(32768);
								hasTarget = true;
							}
							break;
						case 128:
							ip += 2;
							break;
						case 129: {
							short argV = readShort(block, ip);
							ip += 2;
							if (mutate) {
								dispatcher.counters[0] = argV;
							}
							break;
						}
						case 130: {
							short argV = readShort(block, ip);
							ip += 2;
							if (mutate) {
								dispatcher.layer2 = argV;
								Unit.resortEntity(dispatcher);
							}
							break;
						}
						case 141:
							ip += 2;
							break;
						case 199: {
							short argV2 = readShort(block, ip);
							ip += 2;
							short argV = readShort(block, ip);
							ip += 2;
							short argZ = readShort(block, ip);
							ip += 2;
							if (mutate && !draining) {
								spawnEffect(dispatcher.tileX + argV, dispatcher.bounds[1] + argZ, (argV2 + 63) + 54);
							}
							break;
						}
						default:
							break;
						}
					}
					// A keyframe with no target lets the scan move on to later keyframes. The
					// first keyframe that has a target ends the scan.
					if (hasTarget == false) {
						continue;
					}
					// If this keyframe is on the current frame and more data follows, the script
					// is not done, and the resume offset moves forward when the next keyframe is
					// on the next frame.
					if (timestamp == time && ip < ipEnd) {
						finished = false;
						if (time + 1 == readShort(block, ip)) {
							writeShort(block, block.length - 2, (short) ip);
						}
					}
					break;
				}

				short[] table_data = null;
				if (type2 != 1 && dispatcher == null) {
					// For subjects other than the camera and a found entity, the position comes
					// from Unit.getEntityData, which holds whole-unit coordinates at indices 2 and
					// 3.
					table_data = Unit.getEntityData(target);
				}
				if (nextTime >= 0 && (type2 == 1 || dispatcher != null || table_data != null)) {
					int startX;
					int startY;
					if (type2 == 1) {
						startX = (Unit.cameraX << 8);
						startY = (Unit.cameraY << 8);
					} else if (dispatcher != null) {
						startX = dispatcher.posX;
						startY = dispatcher.posY;
					} else {
						// Table coordinates are shifted into the same 8-bit fixed point as posX so
						// the interpolation below works on one scale.
						startX = (table_data[2] << 8);
						startY = (table_data[3] << 8);
					}
					if (nextTime >= 0) {
						int targetX = (steps << 8);
						int targetY = (nextY << 8);
						int deltaX, deltaY, destX, destY;
						if (nextTime == time) {
							destX = targetX;
							destY = targetY;
						} else {
							// step toward the target over the remaining frames
							int diffFrame = nextTime - time + 1;
							deltaX = (targetX - startX) / diffFrame;
							deltaY = (targetY - startY) / diffFrame;
							destX = startX + deltaX;
							destY = startY + deltaY;
						}
						if (type2 == 1) {
							Unit.setCameraPos(roundFixed8(destX), roundFixed8(destY));
						} else {
							if (dispatcher != null) {
								// The old position is saved before the move, so prevPosX and
								// prevPosY hold the last frame's location.
								dispatcher.prevPosX = dispatcher.posX;
								dispatcher.prevPosY = dispatcher.posY;
								dispatcher.posX = destX;
								dispatcher.posY = destY;
							} else if (table_data != null) {
								table_data[2] = (short) roundFixed8(destX);
								table_data[3] = (short) roundFixed8(destY);
							}
						}
					}
				}
			}
			// On completion the counter becomes -2, bit 4 is set and bit 1 is cleared. Type-2
			// entities lose flag 32768, and type-3 entities are destroyed unless bit 2 is set.
			if (finished) { // script complete
				int blockIndex = i;
				if (blockStates[blockIndex] >= 0) {
					byte[][] blocks = mapData[blockIndex];
					blockStates[blockIndex] = -2;
					saveData[blockIndex] |= 4;
					saveData[blockIndex] &= ~1;
					int blockCount = blocks.length;
					for (int scriptIndex = 0; scriptIndex < blockCount; scriptIndex++) {
						byte[] block = blocks[scriptIndex];
						switch (block[0]) {
						case 2:
							{
								short targetId = readShort(block, 2);
								Unit entity = Unit.findEntity(targetId, false);
								if (entity != null) {
									entity.clearFlags(32768);
								}
							}
							break;
						case 3:
							{
								short targetId = readShort(block, 2);
								Unit entity2 = null;
								if ((saveData[blockIndex] & 2) == 0) {
									entity2 = Unit.findEntity(targetId, true);
									if (entity2 != null) {
										// The entity's attributes[7] replaces the id stored in the
										// block, so any later lookup through this block uses that
										// value.
										writeShort(block, 2, entity2.attributes[7]);
										entity2.destroy();
									}
								}
							}
							break;
						default:
							break;
						}
					}
					hasLoadedBlock = false;
					refreshLayout();
				}
				// Scripts with bit 2 are passed to loadBlock after completing, and they are also
				// the ones not counted in remaining.
				if ((saveData[i] & 2) != 0) {
					loadBlock(i);
				}
			}
		}
		return remaining;
	}

	/**
	 * Stores label ids for the two soft keys: menuid is drawn at the left edge and id at the
	 * right. The value -1 means no label, and -2 on the left is a special case in drawCommands.
	 */
	private static void queueCommand(int id, int menuid, boolean three) {
		if (frameTick == 15) {
			needsRedraw = true;
		}
		lastKey = menuid;
		lastAction = id;
		dirty3 = three;
	}

	/**
	 * Paints the left label from lastKey and the right label from lastAction along screenHeight.
	 * When frameTick is 15, the right side draws the label's text instead of a sprite frame.
	 */
	private static void drawCommands() {
		if (needsRedraw) {
			needsRedraw = false;
		}
		if (sprites[62] != null) {
			sprites[62].setPalette(0);
			if (lastKey == -1) {
				// no input
			} else if (lastKey == -2) {
				// With -2, the left frame 60 appears only while hasPendingBlocks reports work.
				if (hasPendingBlocks()) {
					sprites[8].drawFrame(g, 60, 0, screenHeight, 0, 0, 0);
				}
			} else {
				if (sprites[8] != null) {
					if (!isTileActive(18) && !isTileBlocked(18)) {
						sprites[8].drawFrame(g, 87, 0, screenHeight, 0, 0, 0);
					} else {
						sprites[8].drawFrame(g, 90, 0, screenHeight, 0, 0, 0);
					}
				}
				// Labels are compared by their text from getUpperText, so any id whose text equals
				// that of 71 takes the same path.
				if (getUpperText(lastKey).equals(getUpperText(71)) == false
					&& (isTileBlocked(18) || isTileBlocked(5) || isTileBlocked(11))) {
					if (soundEnabled) {
						if (frameTick == 12 || frameTick == 9) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		if (lastAction == -1 || lastAction == -2) {
			return;
		}
		if (sprites[8] != null) {
			if (isTileActive(19) || dialogOpen) {
				if (frameTick == 6) {
					sprites[8].drawFrame(g, 92, screenWidth, screenHeight, 0, 0, 0);
				} else if (frameTick == 15) {
					sprites[62].drawText(g, getUpperText(lastAction), screenWidth - 1, screenHeight + 3, 40);
				} else {
					sprites[8].drawFrame(g, 91, screenWidth, screenHeight, 0, 0, 0);
				}
				// dialogOpen is cleared after a single drawn frame, so a caller must set it on
				// every frame to keep the alternate frames 91 and 92.
				dialogOpen = false;
			} else {
				if (frameTick == 6) {
					sprites[8].drawFrame(g, 89, screenWidth, screenHeight, 0, 0, 0);
				} else if (frameTick == 15) {
					sprites[62].drawText(g, getUpperText(lastAction), screenWidth - 1, screenHeight + 3, 40);
				} else if (cursorColumn != 2 || !hardMode) {
					sprites[8].drawFrame(g, 88, screenWidth, screenHeight, 0, 0, 0);
				}
			}
		}
		if (getUpperText(lastAction).equals(getUpperText(71))) {
			if (isTileBlocked(19)) {
				return;
			}
		} else if ((isTileBlocked(18) || isTileBlocked(5) || isTileBlocked(11))
				&& (frameTick != 15 || !hasPendingBlocks())) {
			// This runs on every call while tile 18, 5 or 11 is blocked, except at frameTick 15
			// when blocks are pending.
			changeScreen(18);
			if (soundEnabled) {
				if (frameTick == 12 || frameTick == 9) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Loads the menu resources when sprite 64 or 65 is missing, then copies words into highScores,
	 * which needs at least words.length slots. Lists longer than five entries also set dialogs 1
	 * and 3 to play animations 23 and 25 from sprite 8.
	 */
	private static void setMenu(int page, int[] words, int track) {
		{
			if (sprites[64] == null || sprites[65] == null) {
				if (sprites[65] == null) {
					if (resourcePath == null) {
						resourcePath = "/17";
						selectResource("/17");
					}
					sprites[65] = createLayer(1, 1, true, false);
				}

				resourcePath = null;
				resetDisplay();
			}
		}
		itemOrder = words;
		itemCount = words.length;
		for (int i = 0; i < itemCount; i++) {
			highScores[i] = words[i];
		}
		setCursorRange(page, 5);
		if (words != null && 5 < words.length) {
			if (dialogs[1] == null) {
				dialogs[1] = new Animation();
			}
			if (dialogs[3] == null) {
				dialogs[3] = new Animation();
			}
			dialogs[1].setSheet(sprites[8]);
			dialogs[1].play(23, -1);
			dialogs[3].setSheet(sprites[8]);
			dialogs[3].play(25, -1);
		}
	}

	/**
	 * A negative page starts at row 0, while other pages restore savedCursors[page]. A restored
	 * cursor past itemCount resets to 0. The scroll then puts the cursor on the last visible row:
	 * with 5 rows and cursor 7, scrollOffset is 3, showing rows 3 to 7.
	 */
	private static void setCursorRange(int page, int numcur) {
		scrollOffset = 0;
		offsetY = numcur;
		cursor = (page < 0) ? 0 : savedCursors[page];
		if (cursor > itemCount) {
			cursor = 0;
		}
		if (cursor > offsetY - 1) {
			scrollOffset = cursor - (offsetY - 1);
		}
	}

	/**
	 * Sets the top bit on entries equal to page, which hides them. With enaball, every slot from
	 * the match onward takes the next slot's value and itemCount drops by one, so [4, 9, 6]
	 * becomes [4, 6] when removing 9. The shift reads one slot past the last item, so highScores
	 * must be longer than itemCount.
	 */
	private static void removeItem(int page, boolean enaball) {
		boolean del = false;
		for (int i = 0; i < itemCount; i++) {
			if (highScores[i] == page) {
				highScores[i] |= 0x80000000;
				if (enaball) {
					del = true;
				}
			}
			if (del) {
				highScores[i] = highScores[i + 1];
			}
		}
		if (del) {
			itemCount--;
			if (cursor > itemCount) {
				cursor = 0;
			}
			if (cursor > offsetY - 1) {
				scrollOffset = cursor - (offsetY - 1);
			}
		}
	}

	private static void moveCursor() {
		int selectedX;
		// The value from findFreeTile selects the action: 1 or 8 moves up, 2 or 14 moves down, and
		// 5, 11, 18 or 19 selects.
		selectedX = findFreeTile();
		if (selectedX != -1) {
			isWon = true;
		}

		if ((selectedX == 1 || selectedX == 8)) {
			// cursor up
			pendingAction = cursor;
			// Steps up past hidden entries. Going above the first entry wraps to the last one.
			do {
				if (cursor > 0) {
					cursor--;
				}
				if (cursor < scrollOffset) {
					scrollOffset--;
					isWon = true;
				}
				if (cursor == 0 && (highScores[cursor] & 0x80000000) == 0x80000000) {
					// If the cursor is at the beginning and that item is hidden, go one more time
					cursor--;
				}
				if (cursor < 0) { // wrap around to the end
					cursor = itemCount - 1;
					// Wrapping to the end shows the last page: with 8 items and 5 rows,
					// scrollOffset is 3, and it is 0 when the list fits on one page.
					scrollOffset = (0 > (itemCount - offsetY)) ? 0 : (itemCount - offsetY);
					isWon = true;
				}
			} while ((highScores[cursor] & 0x80000000) == 0x80000000); // skip hidden items
			dirty = true;
		}
		// cursor down
		if ((selectedX == 2 || selectedX == 14)) {
			pendingAction = cursor;
			// When frameTick is 7, moving down stops at keleaseSel. That limit is actionDelay, or
			// 6 once the tutorial is done on menu level 0.
			int keleaseSel = actionDelay;
			if (tutorialDone && menuLevel == 0) {
				keleaseSel = 6;
			}
			do {
				if (frameTick == 7) {
					if (cursor < keleaseSel) {
						cursor++;
					} else if (cursor == itemCount - 1) {
					}
				} else {
					if (cursor < itemCount - 1) {
						cursor++;
					}
				}
				if (cursor > (scrollOffset + offsetY) - 1) { // keep the cursor inside the visible rows
					scrollOffset++;
					isWon = true;
				}
				if (cursor == itemCount - 1 && (highScores[cursor] & 0x80000000) == 0x80000000) {
					// If the cursor is at the last item and that item is hidden, advance one more time.
					cursor++;
				}
				// Moving past the last entry wraps to the first one and resets the scroll.
				if (cursor == itemCount) {
					// wrap around to the start
					cursor = 0;
					scrollOffset = 0;
					isWon = true;
				}
			} while ((highScores[cursor] & 0x80000000) == 0x80000000); // skip hidden items
			dirty = true;
		}
		dirtyMask = 7;
		switch (selectedX) {
		case 1:
		case 2:
		case 8:
		case 14:
			// pendingAction holds the cursor from before the move, so changeScreen(18) runs only
			// when the cursor reached a different entry that also differs from colCount.
			if (cursor != pendingAction && cursor != colCount) {
				changeScreen(18);
			}
			colCount = cursor;
			break;
		case 5:
		case 11:
		case 18:
		case 19:
			// The 0x0fffffff mask strips the hidden bit before comparing ids. Selecting calls
			// changeScreen(11), except for ids 30 and 31 while frameTick is 9 or 23.
			if ((highScores[cursor] & 0x0fffFFFF) != 30 && (highScores[cursor] & 0x0fffFFFF) != 31 || frameTick != 9 && frameTick != 23) {
				changeScreen(11);
			}
			if (cursor == 0 && frameTick == 6 || (cursor == 1 && frameTick == 12) || (selectedX == 19 && frameTick == 12)) {
				Animation.clear();
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
		// The dialogs advance by frameDelta on every call, so they animate even when no key is
		// pressed.
		if (dialogs[1] != null) {
			dialogs[1].update(frameDelta);
		}
		if (dialogs[3] != null) {
			dialogs[3].update(frameDelta);
		}
	}

	/**
	 * Returns true on the call that finishes a transition. When it finishes, menuState2 picks the
	 * follow-up: 4 clears tiles and selects nextScreen, 1 selects 4, and 2 or 3 switch hardMode on
	 * or off and set frameLimit2 to 1. menuState2 then goes back to 0.
	 */
	private static boolean updateTransition() {
		if (menuState2 != 0 && frameLimit2 == 0) {
			frameLimit2 = -1;
		}
		frameLimit2 = -1;
		startTime2 = 0;

		if (frameLimit2 > 0) {
			startTime2 += frameDelta;
			dirty = true;
			// The growing timer is capped at 300, and reaching the cap ends that phase.
			if (startTime2 > 300) {
				startTime2 = 300;
				frameLimit2 = 0;
				return true;
			}
		} else if (frameLimit2 < 0) {
			long prev = startTime2;
			startTime2 -= frameDelta;
			dirty = true;
			if (prev <= 0 && startTime2 <= 0) {
				startTime2 = 0;
				frameLimit2 = 0;
				if (menuState2 == 4) {
					clearTiles();
					setSelection(nextScreen);
				} else if (menuState2 == 1) {
					setSelection(4);
				} else if (menuState2 == 2) {
					hardMode = true;
					frameLimit2 = 1;
				} else if (menuState2 == 3) {
					hardMode = false;
					frameLimit2 = 1;
				}
				menuState2 = 0;
				return true;
			}
		}
		return false;
	}
}
