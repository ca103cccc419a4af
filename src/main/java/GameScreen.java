/**
 * Draws scrolling menu lists, soft-key hints and pop-up messages, runs a step-by-step loader and
 * plays keyframed event scripts, all through static state held on Game. A list is set up with
 * setMenu, which fills Game.itemStates and calls setScrollRange, and renderItemList then draws it
 * each frame from itemStates, scrollOffset and selectedIndex. Loading starts with resetStage, and
 * each later runStage call does the work of one step until loadingDone is set. Event scripts are
 * parsed by parseEventData into per-track byte arrays, started by startEvent and advanced one
 * frame per updateEvents call; flushEvents runs them to their end with text suppressed. The
 * instance fields only hold an offset pair set by the two-argument constructor.
 */
public final class GameScreen {

	public int offsetX;

	public int offsetY;

	public GameScreen() {
	}

	/**
	 * startY is the vertical centre of the visible rows: with 3 visible rows and spacing 20, the
	 * first row is drawn at startY - 20 and the rows at startY - 20, startY and startY + 20.
	 */
	public static void renderItemList(int startY, int spacing) {
		// The background is painted unless the screen is 12, or the screen is 24 with no menu
		// open. Screen 6 paints frame 0 of sprite 65 plus sprite 64 shifted by Background.scrollX;
		// every other screen paints frame 2.
		if (Game.currentScreen != 12 && (Game.currentScreen != 24 || Game.menuOpened)) {
			if (Game.currentScreen == 6) {
				Game.sprites[65].paintFrame(Game.graphics, 0, 0, 0, 0, 0, 0);
				Game.sprites[64].paintFrame(Game.graphics, 0, Background.scrollX, 0, 0, 0, 0);
			} else {
				Game.sprites[65].paintFrame(Game.graphics, 2, 0, 0, 0, 0, 0);
			}
		}
		int count;
		int y;
		int x;
		String itemName;
		TileLayer tile;
		int tileY;
		// count is the number of rows on screen, the smaller of itemCount and visibleCount, and it
		// sets where the first row starts.
		if (Game.itemCount < Game.visibleCount)
			count = Game.itemCount;
		else
			count = Game.visibleCount;
		y = startY - (count - 1) * (spacing >> 1);
		// arrow above the list when it is scrolled down
		if (Game.scrollOffset > 0 && Game.visibleCount < Game.itemCount
				&& Game.arrows[1] != null && Game.currentScreen != 6) {
			// Each screen places the up arrow at its own height above the first row; screens 7 and
			// 9 also record through upArrowShown that the arrow is drawn.
			if (Game.currentScreen == 12) {
				tile = Game.arrows[1];
				x = Constants.screenWidth >> 1;
				tileY = y - 40;
				tile.x = x;
				tile.y = tileY;
			} else if (Game.currentScreen == 7) {
				Game.upArrowShown = true;
				tile = Game.arrows[1];
				x = Constants.screenWidth >> 1;
				tileY = y - 61;
				tile.x = x;
				tile.y = tileY;
			} else if (Game.currentScreen == 6) {
				tile = Game.arrows[1];
				x = Constants.screenWidth >> 1;
				tileY = (y - 45 - 34);
				tile.x = x;
				tile.y = tileY;
			} else if (Game.currentScreen == 9) {
				Game.upArrowShown = true;
				tile = Game.arrows[1];
				x = Constants.screenWidth >> 1;
				tileY = y - 38;
				tile.x = x;
				tile.y = tileY;
			} else {
				tile = Game.arrows[1];
				x = Constants.screenWidth >> 1;
				tileY = y - 45;
				tile.x = x;
				tile.y = tileY;
			}
			// Unless key 1 is held, the arrow is reset with 0 before it is rendered.
			if (!Game.isKeyPressed(1))
				Game.arrows[1].reset(0);
			Game.arrows[1].render();
		}
		// Screen 6 draws every item and not just the visible window, because it shows its items as
		// pictures at fixed places and not as scrolled rows.
		count = Game.itemCount;
		if (Game.currentScreen != 6) {
			if (Game.itemCount < Game.visibleCount)
				count = Game.itemCount;
			else
				count = Game.visibleCount;
		}
		for (int k = 0; k < count; k++) {
			int itemIdx;
			// The index wraps around the list: with itemCount 5, scrollOffset 3 and k 3 it is 1. A
			// row is skipped only if a negative scrollOffset makes the remainder negative.
			if ((itemIdx = (Game.scrollOffset + k) % Game.itemCount) >= 0) {
				// The low 28 bits of an item state are a text id. Without an items array, each row
				// is labelled with text itemLabel followed by the row index.
				if (Game.items != null)
					itemName = getText(Game.itemStates[itemIdx] & 0xfffffff);
				else
					itemName = (new StringBuffer()).append(getText(Game.itemLabel)).append(" ")
							.append(itemIdx).toString();
				// Items with text id 31 get text 28 or 29 appended by musicEnabled, and those with
				// id 30 get the same by soundEnabled.
				if ((Game.itemStates[itemIdx] & 0xfffffff) == 31)
					itemName = (new StringBuffer()).append(itemName).append(" ")
							.append(getText(Game.musicEnabled ? 28 : 29)).toString();
				// The else branch is reached for every id other than 30. When there is no items
				// array and itemLabel is 13, the label is replaced by the level name of
				// levelIds[itemIdx].
				if ((Game.itemStates[itemIdx] & 0xfffffff) == 30)
					itemName = (new StringBuffer()).append(itemName).append(" ")
							.append(getText(Game.soundEnabled ? 28 : 29)).toString();
				else if (Game.items == null && Game.itemLabel == 13)
					itemName = getLevelName(Game.levelIds[itemIdx]);
				itemName = itemName.toUpperCase();
				// GameText.textHeight is read after setText for this label, and it places the
				// highlight frame under the text.
				Game.sprites[62].setText(itemName, null);
				int textHeight = GameText.textHeight;
				// Integer division: 4 visible rows give 0, 2 give 1, 1 gives 3, and more than 4
				// give -1. The result is added to k to index Constants.itemOffsetsY.
				int rowBase = 4 / Game.visibleCount - 1;
				if (Game.currentScreen == 7)
					Game.sprites[63].setState(0);
				else
					Game.sprites[62].setState(0);
				// Bit 31 marks an item as taken (see removeEntry) and gives state 1, on sprite 63
				// for screen 7. Bit 30, or a state of exactly 105, gives state 2.
				if ((Game.itemStates[itemIdx] & 0x80000000) == 0x80000000) {
					if (Game.currentScreen == 7)
						Game.sprites[63].setState(1);
					else
						Game.sprites[62].setState(1);
				} else if ((Game.itemStates[itemIdx] & 0x40000000) == 0x40000000)
					Game.sprites[62].setState(2);
				else if (Game.itemStates[itemIdx] == 105)
					Game.sprites[62].setState(2);
				// The row on the selected index is highlighted. Screen 6 is left out here and
				// shows its selection through the picture frames below.
				if (k + Game.scrollOffset == Game.selectedIndex && Game.currentScreen != 6) {
					if ((Game.itemStates[itemIdx] & 0x80000000) != 0x80000000)
						Game.sprites[62].setState(2);
					if ((Game.itemStates[Game.selectedIndex] & 0x40000000) == 0x40000000)
						Game.sprites[62].setState(2);
					else if (Game.itemStates[Game.selectedIndex] == 105)
						Game.sprites[62].setState(2);
					if (Game.currentScreen == 6) {
						if (Game.selectedIndex != Constants.itemOffsetsY.length - 1)
							Game.sprites[65].paintFrame(Game.graphics, 3, Constants.menuItemX,
									Constants.itemOffsetsY[rowBase + k] + textHeight - 36, 0, 0, 0);
						Game.sprites[62].drawText(Game.graphics, itemName, Constants.menuItemX,
								Constants.itemOffsetsY[rowBase + k] - 30, 3);
					} else {
						Game.graphics.setColor(-25600);
						// Frame 3 of sprite 65 is drawn under the selected text only when the item
						// is not marked taken.
						if ((Game.itemStates[itemIdx] & 0x80000000) != 0x80000000) {
							Game.sprites[65].paintFrame(Game.graphics, 3, Constants.screenWidth >> 1, y + textHeight, 0, 0,
									0);
						}
						// Screen 7 does not use the item label. It shows text itemIdx + 110 on
						// sprite 63.
						if (Game.currentScreen == 7) {
							Game.sprites[63].drawText(
									Game.graphics,
									getText(itemIdx + 110).toUpperCase(),
									Constants.screenWidth >> 1, y, 3);
						} else {
							Game.sprites[62].drawText(Game.graphics, itemName, Constants.screenWidth >> 1, y, 3);
						}
					}
				} else if (Game.currentScreen == 6) {
					// Each picture group in sprite 66 starts three frames after the one before (0,
					// 3, 6, ...), and the selected item uses the next frame: item 3 selected
					// paints frame 4 at 95, 74.
					int frameOffset = 0;
					if (k + Game.scrollOffset == Game.selectedIndex)
						frameOffset = 1;
					if (Game.itemStates[itemIdx] == 2)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset, 95, 74, 0, 0, 0);
					else if (Game.itemStates[itemIdx] == 3)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset + 3, 95, 74, 0, 0, 0);
					else if (Game.itemStates[itemIdx] == 107)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset + 6, 255, 95, 0, 0, 0);
					else if ((Game.itemStates[itemIdx] & 0xfffffff) == 102)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset + 9, 75, 148, 0, 0, 0);
					else if (Game.itemStates[itemIdx] == 5)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset + 12, 165, 180, 0, 0, 0);
					else if (Game.itemStates[itemIdx] == 105)
						Game.sprites[66].paintFrame(Game.graphics, frameOffset + 15, 116, 215, 0, 0, 0);
				} else if (Game.currentScreen != 12 && Game.currentScreen == 7) {
					Game.sprites[63].drawText(Game.graphics,
							getText(itemIdx + 110).toUpperCase(),
							Constants.screenWidth >> 1, y, 3);
				} else {
					Game.sprites[62].drawText(Game.graphics, itemName, Constants.screenWidth >> 1, y, 3);
				}
			}
			// After the loop, stepping back one spacing leaves y on the last drawn row, which the
			// down arrow is placed against.
			y += spacing;
		}

		y -= spacing;
		// arrow below the list when more items follow
		if (Game.scrollOffset < Game.itemCount - 1 - (Game.visibleCount - 1) && Game.visibleCount < Game.itemCount
				&& Game.currentScreen != 6 && Game.arrows[3] != null) {
			// On screen 7 the arrow is shown only while selectedIndex is below 6, and the method
			// returns right after drawing it.
			if (Game.currentScreen == 7) {
				if (Game.selectedIndex < 6) {
					Game.downArrowShown = true;
					tile = Game.arrows[3];
					x = Constants.screenWidth >> 1;
					tileY = (y + 40 + 5);
					tile.x = x;
					tile.y = tileY;
					if (!Game.isKeyPressed(2))
						Game.arrows[3].reset(0);
					Game.arrows[3].render();
					return;
				}
			} else if (Game.selectedIndex < Game.itemCount - 1) {
				Game.downArrowShown = true;
				if (Game.currentScreen == 6) {
					tile = Game.arrows[3];
					x = Constants.screenWidth >> 1;
					tileY = (y + 20 + 5);
					tile.x = x;
					tile.y = tileY;
				} else if (Game.currentScreen == 9 || Game.currentScreen == 12) {
					tile = Game.arrows[3];
					x = Constants.screenWidth >> 1;
					tileY = (y + 40 + 5);
					tile.x = x;
					tile.y = tileY;
				} else {
					tile = Game.arrows[3];
					x = Constants.screenWidth >> 1;
					tileY = (y + 40 + 5);
					tile.x = x;
					tile.y = tileY;
				}
				if (!Game.isKeyPressed(2))
					Game.arrows[3].reset(0);
				Game.arrows[3].render();
			}
		}
	}

	/**
	 * Only records the requested state and raises stateChangePending. The switch itself happens
	 * wherever that flag is read.
	 */
	public static void setPendingState(int state) {
		Game.pendingState = state;
		Game.stateChangePending = true;
	}

	/**
	 * Begins a staged load. loadMode chooses how many runStage steps run before loadingDone
	 * is set.
	 */
	public static void resetStage() {
		Game.loadingDone = false;
		Game.loadingStarted = true;
		Game.loadStep = 0;
		// Mode 0 uses steps 0 to 10, mode 2 uses steps 0 to 4, and mode 1 takes its count from
		// Constants. Any other mode keeps the previous loadStepCount.
		switch (Game.loadMode) {
		case 0:
			Game.loadStepCount = 11;
			break;

		case 1:
			Game.loadStepCount = Constants.levelLoadSteps;
			break;

		case 2:
			Game.loadStepCount = 5;
			break;
		}
	}

	/**
	 * Starts event slot event at frame 0 and sets flag bit 1, which hasPendingEvents reads as
	 * running. It then prepares each track and stores the offset of its first key in the track's
	 * two trailing bytes, which updateEvents reads.
	 */
	static void startEvent(int event) {
		byte tracks[][] = Game.eventData[event];
		Game.eventFrames[event] = 0;
		Game.eventFlags[event] |= 1;
		int trackCount = tracks.length;
		if (!Game.eventRunning)
			Game.eventRunning = true;
		for (int k = 0; k < trackCount; k++) {
			byte track[];
			// A track starts with a type byte and a spare byte; types 2 and 3 then hold an actor
			// id short, and a key-count short follows. The first key therefore lies at offset 6
			// for those types and at 4 for the rest.
			byte trackType = (track = tracks[k])[0];
			int start = 4;
			switch (trackType) {
			case 2: {
				short engineId = ListEntry.readShort(track, 2);
				Engine actor;
				// An actor already live under this id is removed unless its params[4] has bit
				// 0x1000, it is the selected engine of type 3, or it is of type 2. The engine
				// found by find(id, false) is then enabled.
				if ((actor = (Engine) Game.actors.get(new Integer(engineId))) != null
						&& (actor.params[4] & 0x1000) == 0
						&& (actor.engineType != 3 || actor != Engine.selected)
						&& actor.engineType != 2) {
					Engine.remove(actor);
				}
				Engine found;
				if ((found = Engine.find(engineId, false)) != null) {
					found.enable();
				}
				start = 6;
				break;
			}

			case 3:
				// When flag bit 2 (repeat) is clear, a new engine is spawned from a 16-short
				// template holding the track's id at index 7 and 80 at index 8. The spawned id is
				// written back into the track and flag 32768 is set on it.
				if ((Game.eventFlags[event] & 2) == 0) {
					short template[];
					(template = new short[16])[7] = Game.getShort(track, 2);
					template[8] = 80;
					Engine spawned = Engine.spawn(template, 0, 0, 0, 0, 0);
					Game.storeId(track, (short) spawned.id);
					spawned.setFlag(32768);
				}
				start = 6;
				break;

			default:
				break;
			}
			ListEntry.writeShort(track, track.length - 2, (short) start);
		}

		Game.needsRedraw = true;
	}

	/**
	 * Releases the sprite slot and clears it, so that a later load step can create it again; an
	 * empty slot is left alone.
	 */
	private static void releaseLayer(int layer) {
		if (Game.sprites[layer] != null) {
			Game.sprites[layer].release();
			Game.sprites[layer] = null;
		}
	}

	/**
	 * Only events with bit 1 (running) set and bit 2 (repeat) clear count. Because of this,
	 * flushEvents ends even while repeating events keep restarting.
	 */
	static boolean hasPendingEvents() {
		int count = Game.eventIds.length;
		for (int j = 0; j < count; j++)
			if ((Game.eventFlags[j] & 1) != 0 && (Game.eventFlags[j] & 2) == 0)
				return true;

		return false;
	}

	/**
	 * Loads the menu frame layers 64 and 65 from "/17" when either is missing (64 is not created
	 * on screen 12), and copies entries into itemStates. itemStates must have room for every
	 * entry.
	 */
	public static void setMenu(int page, int entries[], int visible) {
		if (Game.sprites[64] == null || Game.sprites[65] == null) {
			Game.loadScreen("/17");
			if (Game.sprites[64] == null && Game.currentScreen != 12)
				Game.sprites[64] = Game.createLayer(0, 1, true, false);
			if (Game.sprites[65] == null)
				Game.sprites[65] = Game.createLayer(1, 1, true, false);
			Game.rebuildLayers();
		}
		Game.items = entries;
		Game.itemCount = entries.length;
		for (int k = 0; k < Game.itemCount; k++)
			Game.itemStates[k] = entries[k];

		setScrollRange(page, visible);
		// The arrow tiles are prepared only when the list is longer than the window. They use
		// frame 23 of sprite 8 for up and frame 25 for down.
		if (entries != null && visible < entries.length) {
			if (Game.arrows[1] == null)
				Game.arrows[1] = new TileLayer();
			if (Game.arrows[3] == null)
				Game.arrows[3] = new TileLayer();
			Game.arrows[1].setSprite(Game.sprites[8]);
			Game.arrows[1].setFrame(23, -1);
			Game.arrows[3].setSprite(Game.sprites[8]);
			Game.arrows[3].setFrame(25, -1);
		}
	}

	/**
	 * Advances every started event (frame >= 0) by one frame and returns how many of them are not
	 * repeating. This count is taken before the frame is processed, so an event that finishes in
	 * this call is still counted.
	 */
	static int updateEvents() {
		int activeCount = 0;
		int eventCount = Game.eventIds.length;
		for (int k = 0; k < eventCount; k++)
			if (Game.eventFrames[k] >= 0) {
				if ((Game.eventFlags[k] & 2) == 0)
					activeCount++;
				boolean finished = true;
				byte tracks[][] = Game.eventData[k];
				// The frame used below is the value before the increment, so the first call after
				// startEvent works on frame 0.
				short frame = Game.eventFrames[k]++;
				for (int t = 0; t < tracks.length; t++) {
					byte track[] = tracks[t];
					byte trackType = track[0];
					Engine actor = null;
					short actorId = -1;
					switch (trackType) {
					// Tracks of types 2 and 3 act on the live actor with their id; if none is
					// found, the track is skipped for this frame. Other track types carry no
					// actor, and type 1 moves the camera.
					case 2:
					case 3:
						if ((actor = Engine.find(actorId = ListEntry.readShort(track, 2), true)) != null)
							break;
						continue;
					default:
						break;
					}
					// pos starts at the key saved in the track's trailing bytes, so keys that are
					// already past are not read again.
					int pos = ListEntry.readShort(track, track.length - 2);
					int end = track.length - 2;
					int targetX = 0;
					int targetY = 0;
					short targetFrame = -1;
					while (pos < end) {
						short keyFrame = ListEntry.readShort(track, pos);
						// A key later than the current frame keeps the event from finishing. When
						// it is due on the very next frame, the saved position moves to it, and
						// flag 32768 is set on the actor.
						if (frame < keyFrame) {
							finished = false;
							if (frame + 1 == keyFrame)
								ListEntry.writeShort(track, track.length - 2, (short) pos);
							if (actor != null)
								actor.setFlag(32768);
						}
						pos += 2;
						byte commandCount = track[pos++];
						int keyFound = 0;
						for (int c = 0; c < commandCount; c++) {
							int command;
							// Once pos has passed the end of the array, the last byte of the track
							// is used as the command so that nothing is read out of range.
							if (pos >= track.length)
								command = track[track.length - 1];
							else
								command = track[pos++] & 0xff;
							// atFrame makes one-shot commands fire only on their own frame.
							// reached lets position commands on the current key or any later key
							// set the movement target.
							int atFrame = keyFrame == frame ? 1 : 0;
							int reached = keyFrame >= frame ? 1 : 0;
							switch (command) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41: {
								// Each position command holds two shorts. Command 12 subtracts the
								// camera offsets from them, and the key becomes the target frame.
								short px = ListEntry.readShort(track, pos);
								pos += 2;
								short py = ListEntry.readShort(track, pos);
								pos += 2;
								if (reached != 0) {
									targetX = px;
									targetY = py;
									if (command == 12) {
										targetX -= Constants.cameraOffsetX;
										targetY -= Constants.cameraOffsetY;
									}
									targetFrame = keyFrame;
									keyFound = 1;
								}
								break;
							}

							case 22:
							case 42: {
								int param = track[pos++] & 0xff;
								if (atFrame != 0 && actor != null)
									actor.setParam(param, 0);
								break;
							}

							case 23:
							case 43: {
								// The 4-byte value is given to ListEntry.evaluate. Bit 0x800000 is
								// swapped for 0x20 before the bits are ORed into stateFlags, so
								// 0x800001 becomes 0x21.
								int bits = ListEntry.evaluate(track, pos);
								pos += 4;
								if (atFrame != 0) {
									if ((bits & 0x800000) != 0) {
										bits = bits & ~0x800000 | 0x20;
									}
									if (actor != null) {
										actor.stateFlags |= bits;
									}
								}
								break;
							}

							case 24:
							case 44: {
								// Clears the same set of bits that commands 23 and 43 set, with
								// the same swap of 0x800000 for 0x20.
								int bits = ListEntry.evaluate(track, pos);
								pos += 4;
								if (atFrame != 0) {
									if ((bits & 0x800000) != 0) {
										bits = bits & ~0x800000 | 0x20;
									}
									actor.stateFlags &= ~bits;
								}
								break;
							}

							// Commands that do nothing here still skip their operands. These sizes
							// must stay equal to the ones in parseEventData, or the reader loses
							// its place in the track.
							case 32:
								pos += 2;
								break;

							case 13:
							case 38:
							case 125:
								pos += 2;
								pos += 2;
								break;

							case 39:
								pos += 2;
								pos += 2;
								pos += 2;
								break;

							case 101:
							case 102:
							case 105:
								pos += 2;
								break;

							case 103: {
								short soundId = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0) {
									// Passes the short operand to ListEntry.release, only on the
									// key's own frame.
									ListEntry.release(soundId);
								}
								break;
							}

							case 104:
								pos += 2;
								if (atFrame != 0) {
									// Exceptions from TileLayer.stop are dropped so that the rest
									// of the script still runs.
									try {
										TileLayer.stop(0);
									} catch (Exception ignored) {
									}
								}
								break;

							case 106:
								if (atFrame != 0) {
									Menu.stop();
								}
								break;

							case 107:
								if (atFrame != 0) {
									Menu.start(0);
								}
								break;

							case 108:
								if (atFrame != 0) {
									TextRenderer.setVisible(true);
								}
								break;

							case 109: {
								short textId = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0 && !Game.fastForward) {
									// Text commands add 117 to the text id and are skipped while
									// fastForward is set, so flushEvents shows no text.
									TextRenderer.show(-1, -1, textId + 117);
								}
								break;
							}

							case 110:
								if (atFrame != 0) {
									// Sets the player's status bit 1 << 26.
									Engine.player.setStatusBits(67108864);
								}
								break;

							case 121:
								if (atFrame != 0 && actor != null) {
									actor.enable();
								}
								break;

							case 122:
								if (atFrame != 0 && actor != null) {
									actor.disable();
								}
								break;

							case 123:
								pos += 2;
								break;

							case 124: {
								short textId = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0 && !Game.fastForward) {
									TextRenderer.show(actor.screenX, actor.coords[1], textId + 117);
								}
								break;
							}

							case 126:
								// Command 126 holds the current position as the target: the camera
								// position for type 1 tracks, and otherwise the actor's
								// fixed-point position converted back.
								if (reached != 0) {
									if (trackType == 1) {
										targetX = Engine.cameraX;
										targetY = Engine.cameraY;
									} else {
										targetX = Game.fromFixed(actor.fixedX);
										targetY = Game.fromFixed(actor.fixedY);
									}
									targetFrame = keyFrame;
									keyFound = 1;
								}
								break;

							case 127:
								// Clears flag 32768 on the actor, and this counts as a found key
								// even though no target is set.
								if (reached != 0) {
									actor.clearFlag(32768);
									keyFound = 1;
								}
								break;

							case 128:
								pos += 2;
								break;

							case 129: {
								short value = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0) {
									actor.values[0] = value;
								}
								break;
							}

							case 130: {
								short value = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0) {
									// Sets the actor's path index and then lets Engine.updatePath
									// act on the new value.
									actor.pathIndex = value;
									Engine.updatePath(actor);
								}
								break;
							}

							case 141:
								pos += 2;
								break;

							case 199: {
								short textId = ListEntry.readShort(track, pos);
								pos += 2;
								short dx = ListEntry.readShort(track, pos);
								pos += 2;
								short dy = ListEntry.readShort(track, pos);
								pos += 2;
								if (atFrame != 0 && !Game.fastForward) {
									// Shows the text at the actor's screen x and coords[1],
									// shifted by the two offset shorts.
									TextRenderer.show(actor.screenX + dx, actor.coords[1] + dy, textId + 117);
								}
								break;
							}

							default:
								break;
							}
						}
						// A key that set no target and cleared no flag (command 127) is passed over
						// and the search goes on; the first key that did either ends the key loop.
						if (keyFound == 0)
							continue;
						// When the key that ended the search lies on the current frame and more
						// keys follow, the event is not finished. If the next key is due on the
						// next frame, the saved position moves to it.
						if (frame == keyFrame && pos < end) {
							finished = false;
							if (frame + 1 == ListEntry.readShort(track, pos))
								ListEntry.writeShort(track, track.length - 2, (short) pos);
						}
						break;
					}
					short template[] = null;
					if (trackType != 1 && actor == null) {
						template = Engine.findTemplate(actorId);
					}
					// Movement is applied only when a key set a target and there is something to
					// move: the camera, a live actor or a template.
					if (targetFrame >= 0
							&& (trackType == 1 || actor != null || template != null)) {
						int fromX;
						int fromY;
						if (trackType == 1) {
							// Positions are fixed point with 8 fraction bits, so whole units are
							// shifted left by 8 and fromFixed turns them back.
							fromX = Engine.cameraX << 8;
							fromY = Engine.cameraY << 8;
						} else if (actor != null) {
							fromX = actor.fixedX;
							fromY = actor.fixedY;
						} else {
							fromX = template[2] << 8;
							fromY = template[3] << 8;
						}
						if (targetFrame >= 0) {
							int toX = targetX << 8;
							int toY = targetY << 8;
							int newX;
							int newY;
							// Example: from 0 toward 1000 with the target frame 10 and the current
							// frame 6, steps is 5 and the position moves 200 this frame. On the
							// target frame it lands exactly on the target.
							if (targetFrame == frame) {
								newX = toX;
								newY = toY;
							} else {
								// move an even share of the remaining distance each frame
								int steps = targetFrame - frame + 1;
								int stepX = (toX - fromX) / steps;
								int stepY = (toY - fromY) / steps;
								newX = fromX + stepX;
								newY = fromY + stepY;
							}
							if (trackType == 1) {
								Engine.setPosition(Game.fromFixed(newX), Game.fromFixed(newY));
								continue;
							}
							if (actor != null) {
								// The previous fixed position is kept in startX/startY before the
								// new one is stored.
								actor.startX = actor.fixedX;
								actor.startY = actor.fixedY;
								actor.fixedX = newX;
								actor.fixedY = newY;
								continue;
							}
							if (template != null) {
								// A template that has no live actor keeps whole-unit coordinates
								// at indices 2 and 3.
								template[2] = (short) Game.fromFixed(newX);
								template[3] = (short) Game.fromFixed(newY);
							}
						}
					}
				}

				// An event is finished when no key lies after the current frame. Its frame becomes
				// -2, so it is no longer advanced and differs from -1, the value for an event
				// never started. Flag bit 4 is set and bit 1 is cleared.
				if (finished) {
					int done = k;
					if (Game.eventFrames[done] >= 0) {
						byte doneTracks[][] = Game.eventData[done];
						Game.eventFrames[done] = -2;
						Game.eventFlags[done] |= 4;
						Game.eventFlags[done] &= ~1;
						int doneCount = doneTracks.length;
						for (int l = 0; l < doneCount; l++) {
							byte track[];
							switch ((track = doneTracks[l])[0]) {
							case 2: {
								Engine actor;
								if ((actor = Engine.find(ListEntry.readShort(track, 2),
										false)) != null)
									actor.clearFlag(32768);
								break;
							}

							// For type 3 tracks of an event that does not repeat, the actor's
							// params[7] is stored back into the track and the actor is committed.
							case 3: {
								short engineId = ListEntry.readShort(track, 2);
								Engine actor;
								if ((Game.eventFlags[done] & 2) == 0
										&& (actor = Engine.find(engineId, true)) != null) {
									Game.storeId(track, actor.params[7]);
									actor.commit();
								}
								break;
							}

							default:
								break;
							}
						}

						Game.eventRunning = false;
						Game.needsRedraw = true;
					}
					// Repeating events (flag bit 2) are started again at once from frame 0.
					if ((Game.eventFlags[k] & 2) != 0)
						startEvent(k);
				}
			}

		return activeCount;
	}

	/**
	 * Every step runs inside one try block. A failing step is ignored, and loadStep still
	 * advances.
	 */
	public static void runStage() {
		try {
			if (Game.loadMode == 0) {
				switch (Game.loadStep) {
				case 1: {
					String cheats;
					// The HAS-CHEATS application property turns cheats on only when it is exactly
					// "1". When the property is absent, cheatsEnabled is left unchanged.
					if ((cheats = Game.midlet.getAppProperty("HAS-CHEATS")) != null)
						Game.cheatsEnabled = cheats.equals("1");
					String path = (new StringBuffer()).append("/")
							.append(Game.formatLevelName(Game.episode)).toString();
					// Episode 4 uses the path "/SP" in place of the formatted level name.
					if (Game.episode == 4)
						path = "/SP";
					Game.openScreen(path);
					break;
				}

				case 2:
					Game.loadScreen("/2");
					break;

				case 3:
					// Layers 62 and 63 draw text. Step 4 gives 62 the data from resource 0,
					// attaches 63 to 62, and sets their line spacing to 8 and 3.
					Game.sprites[62] = Game.createLayer(2, 7, false, false);
					Game.sprites[63] = Game.createLayer(1, 7, false, false);
					Game.sprites[62].setMode(0);
					Game.sprites[63].setMode(0);
					break;

				case 4: {
					short data[] = (short[]) Game.readArray(0);
					Game.sprites[62].setData(data);
					Game.sprites[63].attach(Game.sprites[62]);
					Game.sprites[63].rebuild();
					Game.sprites[62].lineSpacing = 8;
					Game.sprites[63].lineSpacing = 3;
					break;
				}

				case 5:
					Game.rebuildLayers();
					break;

				case 6:
					Game.loadScreen("/17");
					if (Game.sprites[64] == null)
						Game.sprites[64] = Game.createLayer(0, 1, true, false);
					if (Game.sprites[65] == null)
						Game.sprites[65] = Game.createLayer(1, 1, true, false);
					Game.rebuildLayers();
					break;

				case 8:
					// Layers 8, 21, 7 and 5 are loaded only when missing. Mode 2 keeps them, so
					// they survive unloading a level.
					if (Game.sprites[8] == null) {
						Game.loadScreen("/4");
						Game.sprites[8] = Game.createLayer(8, 1, true, false);
						if (Game.sprites[21] == null)
							Game.sprites[21] = Game.createLayer(21, 0, false, false);
						Game.rebuildLayers();
					}
					break;

				case 9:
					if (Game.sprites[7] != null && Game.sprites[5] != null)
						break;
					Game.loadScreen("/4");
					if (Game.sprites[7] == null)
						Game.sprites[7] = Game.createLayer(7, 1, true, true);
					if (Game.sprites[5] == null)
						Game.sprites[5] = Game.createLayer(5, 1, true, true);
					Game.rebuildLayers();
					break;

				case 10:
					Splash.show(GloftMOUN.instance, Game.display, Constants.screenWidth,
							Constants.screenHeight);
					break;

				default:
					break;
				}
			} else if (Game.loadMode == 1) {
				// In mode 1 the menu frame layers are dropped on every step, so a menu opened
				// later loads them again.
				Game.sprites[64] = null;
				Game.sprites[65] = null;

				if (Game.loadStep == 0) {
					Menu.reset();
					String path = (new StringBuffer()).append("/")
							.append(Game.formatLevelName(Game.episode))
							.toString();
					if (Game.episode == 4)
						path = "/SP";
					Game.loadScreenAt(path, 0,
							Game.screenOffsets[Game.levelIndex]);
				} else if (Game.loadStep == 1) {
					Game.resourceIndex = 0;
					GameText.reset();
					// From step 2 on, each step up to tilesetEndStep loads one tileset into
					// sprites[58 + step - 2], and resourceIndex counts the resources read so far.
					// Level 15 builds a cache and sets bounds for it.
					GameText.init(1, 50);
				} else if (Game.loadStep < Constants.tilesetEndStep) {
					(new StringBuffer()).append("TILESET -- VISUAL:")
							.append(Game.loadStep - 1);
					Game.loadScreen(Game.tilesetPacks[Game.levelIndex]);
					int layer = Game.loadStep - 1 - 1;
					if (Game.levelIndex == 15) {
						Game.sprites[layer + 58] = Game.createLayer(
								Game.resourceIndex++, 1, false, false);
						Game.sprites[layer + 58].buildCache();
						Game.sprites[layer + 58].setBounds(0, 0, -1, -1);
						Game.sprites[layer + 58].layout();
					} else {
						Game.sprites[layer + 58] = Game.createLayer(
								Game.resourceIndex++, 1, true, true);
					}
					Game.sprites[layer + 58].setState(0);
				} else if (Game.loadStep == Constants.tilesetEndStep)
					TileLayer.resetAll();
				else if (Game.loadStep < Constants.mapEndStep) {
					(new StringBuffer())
							.append("MAP -- ")
							.append(Game.loadStep
									- Constants.mapStartStep);
					// The map pack is opened on the first map step. Layer n is loaded on step
					// mapStartStep + n only if bit n of the level's mask is set, so absent layers
					// read no resources.
					if (Game.loadStep == Constants.mapStartStep) {
						Game.loadScreen(Game.mapPacks[Game.levelIndex]);
						Game.resourceIndex = 0;
					}
					int layer = Game.loadStep - Constants.mapStartStep;
					if ((Game.mapLayerMasks[Game.levelIndex] & 1L << layer) != 0L) {
						byte header[] = Game.readBytes(Game.resourceIndex++);
						TileLayer.loadLayer(layer, header,
								Game.readBytes(Game.resourceIndex++),
								Game.readBytes(Game.resourceIndex++),
								Game.sprites[58]);
						// Layer 0 also holds the map size in tiles, and the pixel size is 18 times
						// that: a width of 40 gives 720.
						if (layer == 0) {
							Game.mapExtra = Game.readBytes(Game.resourceIndex++);
							Game.mapWidth = Game.getShort(header, 0);
							Game.mapHeight = Game.getShort(header, 2);
							Game.mapPixelWidth = Game.mapWidth * 18;
							Game.mapPixelHeight = Game.mapHeight * 18;
						}
					}
				} else if (Game.loadStep == Constants.mapEndStep) {
					Menu.clear();
					Menu.reset();
					Game.loadScreen("/9");
					// The event script is read from the resource after the level's script offset.
					// parseEventData also adds bits to requiredSprites, which is why the sprite
					// steps come after this one.
					Menu.load(Game.scriptOffsets[Game.levelIndex]);
					parseEventData(Game.readBytes(Game.scriptOffsets[Game.levelIndex] + 1));
					Game.rebuildLayers();
				} else if (Game.loadStep < Constants.spriteEndStep) {
					if (Game.loadStep == Constants.spriteStartStep)
						Game.loadScreen("/4");
					int id;
					// Layers 11, 1 and 2 are released first so that they are rebuilt for each
					// level. Any layer is created only when its bit is set in requiredSprites and
					// its slot is empty.
					if ((id = Game.loadStep - Constants.spriteStartStep) == 11)
						releaseLayer(id);
					if (id == 2 || id == 1)
						releaseLayer(id);
					if ((Game.requiredSprites & 1L << id) != 0L && Game.sprites[id] == null) {
						int alternate = 0;
						// Levels equal to levelIds[3], [4] or [6] use the alternate set: layer 2
						// is built with its own item list, and layer 1 is not built this way.
						if (Game.levelIndex == Game.levelIds[3] || Game.levelIndex == Game.levelIds[4]
								|| Game.levelIndex == Game.levelIds[6])
							alternate = 1;
						if (id == 11) {
							Game.sprites[id] = Game.createLayer(id, 1, false, false);
							if (Game.levelIndex == 15)
								Game.sprites[id].buildCache();
							Game.sprites[id].setBounds(0, 0, -1, -1);
							Game.sprites[id].layout();
						} else if (alternate == 0 && id == 1) {
							Game.sprites[id] = Game.createLayer(id, 1, false, false);
							Game.sprites[id].addItem(0, 8, -1);
							Game.sprites[id].addItem(0, 2, -1);
							Game.sprites[id].addItem(0, 111, -1);
							Game.sprites[id].layout();
						} else if (alternate != 0 && id == 2) {
							Game.sprites[id] = Game.createLayer(id, 1, false, false);
							Game.sprites[id].addItem(0, 10, -1);
							Game.sprites[id].addItem(0, 2, -1);
							Game.sprites[id].addItem(0, 5, -1);
							Game.sprites[id].addItem(0, 124, -1);
							Game.sprites[id].layout();
						} else if ((0x7bfffeL & 1L << id) != 0L)
							Game.sprites[id] = Game.createLayer(id, 1, true, true);
						else {
							Game.sprites[id] = Game.createLayer(id, 0, false, false);
							Game.sprites[id].setMode(1);
						}
					}
				} else if (Game.loadStep == Constants.spriteEndStep) {
					Game.rebuildLayers();
				} else if (Game.loadStep != Constants.idleStep) {
					if (Game.loadStep == Constants.musicStep) {
						TileLayer.load("/3", Game.musicIds[Game.levelIndex], false);
					} else if (Game.loadStep == Constants.finishStep) {
						Menu.refresh();
						Game.clearLayers();
					}
				}
			} else if (Game.loadMode == 2) {
				switch (Game.loadStep) {
				case 0:
					// Releases layers 0 to 22 except 5, 7, 8 and 21, which mode 0 loaded and which
					// stay for the next level.
					for (int i = 0; i < 23; i++)
						if (i != 8 && i != 5 && i != 7 && i != 21)
							releaseLayer(i);
					break;

				case 1:
					Menu.clear();
					break;

				case 2:
					for (int i = 0; i < 1; i++) {
						TileLayer.flushTiles();
					}
					break;

				case 3:
					Game.sprites[58] = null;
					break;

				case 4:
					// A levelIndex of -1 means no level is loaded, and no unload is done.
					if (Game.levelIndex > -1) {
						int music = Game.musicIds[Game.levelIndex];
						try {
							TileLayer.unload(music);
						} catch (Exception ignored) {
						}
					}
					break;

				default:
					break;
				}
			}
		} catch (Exception ignored) {
		}
		// Once loadStepCount steps have run, loadingDone stays set and further calls no longer
		// advance loadStep.
		if (!Game.loadingDone && ++Game.loadStep >= Game.loadStepCount)
			Game.loadingDone = true;
	}

	/**
	 * Marks each item equal to value as taken (bit 31). With remove set, the items after the first match
	 * are shifted down by one.
	 */
	public static void removeEntry(int value, boolean remove) {
		// After the first match with remove set, every later slot takes the value of the next one,
		// the matching slot included. itemStates must therefore have a slot past itemCount. For
		// example, [A, B, C] with B removed ends as [A, C, ...].
		boolean removed = false;
		for (int j = 0; j < Game.itemCount; j++) {
			if (Game.itemStates[j] == value) {
				Game.itemStates[j] |= 0x80000000;
				if (remove)
					removed = true;
			}
			if (removed)
				Game.itemStates[j] = Game.itemStates[j + 1];
		}

		if (removed) {
			// The selection is reset to 0 if it is now beyond the list, and the list is scrolled
			// so that it stays in view: with 4 visible and selection 5, scrollOffset becomes 2.
			Game.itemCount--;
			if (Game.selectedIndex > Game.itemCount)
				Game.selectedIndex = 0;
			if (Game.selectedIndex > Game.visibleCount - 1)
				Game.scrollOffset = Game.selectedIndex - (Game.visibleCount - 1);
		}
	}

	static void flushEvents() {
		// fastForward suppresses text commands while the running events are advanced to their ends
		// in one go.
		Game.fastForward = true;
		while (hasPendingEvents())
			updateEvents();

		Game.fastForward = false;
	}

	public static void setScrollRange(int page, int visible) {
		Game.scrollOffset = 0;
		Game.visibleCount = visible;
		// The page's last selection only positions the window: with a stored selection of 6 and 4
		// visible rows, scrollOffset becomes 3. The selection itself is then cleared to -1. A
		// negative page starts at 0.
		Game.selectedIndex = page >= 0 ? Game.lastSelection[page] : 0;
		if (Game.selectedIndex > Game.itemCount)
			Game.selectedIndex = 0;
		if (Game.selectedIndex > Game.visibleCount - 1)
			Game.scrollOffset = Game.selectedIndex - (Game.visibleCount - 1);
		Game.selectedIndex = -1;
		Game.needsRedraw = true;
	}

	/**
	 * Linear search over the parsed event ids; it returns -1 when no event has the id.
	 */
	static int findIndex(int eventId) {
		int count = Game.eventIds.length;
		for (int k = 0; k < count; k++)
			if (Game.eventIds[k] == eventId)
				return k;

		return -1;
	}

	public static boolean updateTransition() {
		if (Game.transition != 0 && Game.fadeDirection == 0)
			Game.fadeDirection = -1;
		// Every call sets direction -1 and time 0, so with a frameTime that is not negative, the
		// outgoing branch completes on the same call and acts on the transition.
		Game.fadeDirection = -1;
		Game.fadeTime = 0L;
		if (Game.fadeDirection > 0) {
			Game.fadeTime += (long) Game.frameTime;
			Game.screenDirty = true;
			if (Game.fadeTime > 300L) {
				Game.fadeTime = 300L;
				Game.fadeDirection = 0;
				return true;
			}
		} else if (Game.fadeDirection < 0) {
			long previous = Game.fadeTime;
			Game.fadeTime -= (long) Game.frameTime;
			Game.screenDirty = true;
			if (previous <= 0L && Game.fadeTime <= 0L) {
				Game.fadeTime = 0L;
				Game.fadeDirection = 0;
				// Transition 4 finishes the screen and queues nextState, and 1 queues state 4.
				// Transition 2 opens the dialog and 3 closes it and clears the selection; both set
				// the direction to 1.
				if (Game.transition == 4) {
					Game.finishScreen();
					setPendingState(Game.nextState);
				} else if (Game.transition == 1)
					setPendingState(4);
				else if (Game.transition == 2) {
					Game.dialogOpen = true;
					Game.fadeDirection = 1;
				} else if (Game.transition == 3) {
					Game.needsRedraw = true;
					Game.selectedIndex = -1;
					Game.dialogOpen = false;
					Game.fadeDirection = 1;
				}
				Game.transition = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a negative id or when no text is found, and otherwise the text in upper
	 * case.
	 */
	public static String getText(int textId) {
		if (textId < 0)
			return null;
		String text;
		if ((text = Game.lookupText(textId)) != null)
			return text.toUpperCase();
		return null;
	}

	public static String getLevelName(int level) {
		String name = null;
		// The name is chosen by the level's type. Type 58 uses text 16 below level 17 and text 17
		// from there on. Type 13 picks a text by level number. Other types, and type-13 levels not
		// listed, return null.
		switch (Game.levelTypes[level]) {
		case -1:
			name = "CINEMATIC";
			break;

		case 14:
			name = getText(14);
			break;

		case 15:
			name = getText(15);
			break;

		case 58:
			if (level < 17)
				name = getText(16);
			else
				name = getText(17);
			break;

		case 13:
			switch (level) {
			case 1:
			case 2:
				name = getText(110 + (level - 1));
				break;
			case 9:
				name = getText(112);
				break;
			case 10:
				name = getText(113);
				break;
			case 13:
				name = getText(114);
				break;
			case 15:
				name = getText(115);
				break;
			case 17:
				name = getText(116);
				break;

			}
			break;
		}
		return name;
	}

	/**
	 * Layout: an event-count byte, then for each event an id short, a track-count byte and two
	 * skipped bytes, then its tracks. The count is a signed byte, so at most 127 events are read.
	 */
	public static void parseEventData(byte data[]) {
		int pos = 0;
		pos++;
		short eventCount = (short) data[0];
		Game.eventData = new byte[eventCount][][];
		Game.eventIds = new short[eventCount];
		Game.eventLengths = new short[eventCount];
		Game.eventFrames = new short[eventCount];
		Game.eventFlags = new byte[eventCount];
		int count = Game.eventFrames.length;
		for (int j = 0; j < count; j++)
			Game.eventFrames[j] = -1;

		for (int e = 0; e < eventCount; e++) {
			short lastFrame = 0;
			short eventId = ListEntry.readShort(data, pos);
			pos += 2;
			Game.eventIds[e] = eventId;
			byte trackCount = data[pos++];
			pos += 2;
			Game.eventData[e] = new byte[trackCount][];
			for (int t = 0; t < trackCount; t++) {
				int trackStart = pos;
				// After the type byte one byte is skipped. For type 3, the id short also adds its
				// sprite mask to requiredSprites, so that the loader's sprite steps create those
				// layers.
				byte trackType = data[pos++];
				pos++;
				switch (trackType) {
				case 2:
					pos += 2;
					break;

				case 3: {
					short spriteId = ListEntry.readShort(data, pos);
					pos += 2;
					Game.requiredSprites |= Menu.getSpriteMask(spriteId);
					break;
				}
				}
				short keyCount = ListEntry.readShort(data, pos);
				pos += 2;
				// Example: a type 1 track with one key of one position command is 4 header bytes,
				// then 2 for the frame, 1 for the count, 1 for the command and 4 for the operands:
				// 12 bytes, stored in a 14-byte array.
				for (int n = 0; n < keyCount; n++) {
					short keyFrame = ListEntry.readShort(data, pos);
					pos += 2;
					if (keyFrame > lastFrame)
						lastFrame = keyFrame;
					short commandCount = data[pos++];
					for (int c = 0; c < commandCount; c++) {
						short command = (short) (data[pos++] & 0xff);
						switch (command) {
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
							pos++;
							break;

						case 23:
						case 24:
						case 43:
						case 44:
							pos += 4;
							break;

						case 38:
							pos += 2;
							pos += 2;
							break;

						case 39:
							pos += 2;
							pos += 2;
							pos += 2;
							break;

						case 101:
							pos += 2;
							break;

						case 102:
						case 103:
						case 104:
						case 105:
						case 123:
							pos += 2;
							break;

						case 32:
							pos += 2;
							break;

						case 128:
							pos += 2;
							break;

						case 129:
							pos += 2;
							break;

						case 130:
							pos += 2;
							break;

						case 109:
						case 124:
						case 141:
							pos += 2;
							break;

						case 125:
							pos += 2;
							pos += 2;
							break;

						case 199:
							pos += 2;
							pos += 2;
							pos += 2;
							break;

						default:
							break;
						}
					}
				}

				int length = pos - trackStart;
				// two extra bytes hold the playback position of the track
				Game.eventData[e][t] = new byte[length + 2];
				// The two trailing bytes stay zero until startEvent writes the start offset of the
				// key list into them.
				System.arraycopy(data, trackStart, Game.eventData[e][t], 0, length);
			}

			// The event length is the largest key frame found in any of its tracks.
			Game.eventLengths[e] = lastFrame;
		}

	}

	public static void drawHints() {
		// The pressed soft key is released once no key is held.
		if (!Game.keyHeld)
			SoftKeys.pressed = 0;
		if (Game.hintsChanged) {
			Game.hintsChanged = false;
		}
		if (Game.sprites[62] != null) {
			Game.sprites[62].setState(0);
			// -1 and -2 mean no hint. The left hint is not drawn when its text equals text 75, 76
			// or 23, except that text 23 is drawn on screen 16.
			if (Game.leftHint != -1 && Game.leftHint != -2) {
				if (!getText(Game.leftHint).equals(getText(75))
					&& !getText(Game.leftHint).equals(getText(76))
					&& !getText(Game.leftHint).equals(getText(23))
					|| getText(Game.leftHint).equals(getText(23))
					&& Game.currentScreen == 16) {
					Game.sprites[62].setState(0);
					if (SoftKeys.pressed == 1)
						Game.sprites[62].setState(2);
					if (Game.currentScreen == 6)
						Game.sprites[62].drawText(Game.graphics, getText(9), 1, Constants.screenHeight - 1, 36);
					else
						Game.sprites[8].paintFrame(Game.graphics, 87, SoftKeys.pressed != 1 ? 5 : 7,
							SoftKeys.pressed != 1 ? (Constants.screenHeight - 50) : (Constants.screenHeight + 1 - 50), 0, 0, 0);
				}
				getText(Game.leftHint);
				getText(71);
			}
		}
		if (Game.rightHint != -1 && Game.rightHint != -2) {
			// The right hint is drawn only while no dialog is open. Screen 6 uses frame 92, screen
			// 15 uses frames 17 and 16 of sprite 22, and other screens use frame 91.
			if (!Game.dialogOpen) {
				Game.sprites[62].setState(0);
				if (SoftKeys.pressed == 2)
					Game.sprites[62].setState(2);
				if (Game.currentScreen == 6)
					Game.sprites[8].paintFrame(
						Game.graphics,
						92,
						SoftKeys.pressed != 2 ? (Constants.screenWidth - 50)
						: (Constants.screenWidth + 1 - 50),
						SoftKeys.pressed != 2 ? (Constants.screenHeight - 50)
						: (Constants.screenHeight + 1 - 50), 0, 0, 0);
				else if (Game.currentScreen == 15)
					Game.sprites[22].paintFrame(Game.graphics,
						SoftKeys.pressed != 2 ? 17 : 16,
						Constants.screenWidth - 30, Constants.screenHeight - 30, 0, 0, 0);
				else
					Game.sprites[8].paintFrame(Game.graphics, 91, SoftKeys.pressed != 2 ? (Constants.screenWidth - 50)
						: (Constants.screenWidth + 1 - 50), SoftKeys.pressed != 2 ? (Constants.screenHeight - 50)
						: (Constants.screenHeight + 1 - 50), 0, 0, 0);
			}
			if (getText(Game.rightHint).equals(getText(71))) {
				if (Game.isKeyPressed(19))
					return;
			} else if ((Game.isKeyPressed(5) || Game.isKeyPressed(11))
				&& (Game.currentScreen != 15 || !hasPendingEvents()))
				ListEntry.release(18);
		}
	}

	/**
	 * The right hint comes first in the arguments. On screen 15 a change also raises hintsChanged,
	 * which drawHints clears.
	 */
	public static void setHints(int rightHint, int leftHint,
			boolean isMenu) {
		if (Game.currentScreen == 15)
			Game.hintsChanged = true;
		Game.leftHint = leftHint;
		Game.rightHint = rightHint;
		Game.hintsForMenu = isMenu;
	}

	public static void showMessage(int textId, int time) {
		Game.messageState = 1;
		Game.messageId = textId;
		Game.messageText = getText(textId);
		Game.messageTime = time;
		// The message is wrapped to 20 pixels less than messageWidth and set on layer 63. Its
		// height is read from GameText.textHeight after the lines are set.
		Game.messageLines = Game.sprites[63].wrapText(Game.messageText,
				Constants.messageWidth - 20);
		Game.sprites[63].setText(Game.messageLines, null);
		Game.messageHeight = GameText.textHeight;
		Game.screenDirty = true;
		Game.needsRedraw = true;
	}

	/**
	 * Stores a drawing offset pair. The no-argument constructor leaves both fields at 0.
	 */
	GameScreen(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
}
