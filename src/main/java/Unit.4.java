final class Unit implements Layout {
	public static boolean paused;
	public static int tickCount;
	public static int frameCount;
	private int stateFlags;
	private int state;
	private int actionFlags;
	private int jumpTarget;
	public int[] animIds;
	private int frameIndex;
	private int targetValue;
	private int waitCounter;
	private static int lastCode;
	private static int lastArg;
	private static boolean debugMode3;
	private static boolean dirty;
	private static boolean blocked;
	private static boolean hidden;
	private static boolean isHidden;
	private int facing;
	public static long lastActionTime;
	private static int[][] pathCache = new int[100][5];
	private static Unit focusedActor;
	private static Unit frontRival;
	private static int savedX;
	public static boolean debugMode2;
	static int cameraX;
	static int cameraY;
	static Unit player;
	static Unit bossActor;
	private static Unit guardTarget;
	private static int phase;
	private static boolean wallRight;
	private static byte[] tileData;
	private static Dialog currentScene;
	Unit nextUnit;
	private static Unit activeHead;
	int kind;
	int posX;
	int posY;
	int tileX;
	int tileY;
	private int velocityX;
	private int velocityY;
	int layer2;
	int attribute;
	short[] attributes;
	int[] counters;
	private int cooldown;
	int teamId;
	private long timer;
	private int idleTicks;
	Animation animation;
	private int behaviorFlags;
	private int cooldown2 = 0;
	static Unit player2;
	public static int speedScale;
	public static int collected;
	public static int elapsedTicks;
	public static int coins;
	public static int blueScore;
	public static int frameWidth;
	public static int canRescue;
	public static int blueKills;
	public Unit child;
	private Unit carrier;
	public static boolean inRange;
	private static Unit activeCommander;
	private static int[] spriteIds;
	private static int[] angleTable;
	public int[] bounds;
	private int[] attackBox;
	public static short fallSpeed;
	public static short[] cardCosts;
	public static int saveCount;
	public static short[] cardIds;

	public final boolean setScript(int[] animIds, int flags)
	{
		// frameIndex is reset first, so a null script leaves no stale record selected.
		frameIndex = -1;
		this.animIds = animIds;
		if (this.animIds == null) return false;
		if ((flags & 0x01) != 0) {
			int length = this.animIds.length, currentId = animation.currentId;
			// Each script record is 7 ints: [0] action (code in the high 16 bits, frame in the low
			// 12), [1] jump action, [2] animation, [3] target value, [4] X speed, [5] Y speed, [6]
			// record flags. Bit 0x01 resumes at the first record whose animation matches the one
			// already playing.
			for (int index = 0; index < length; index += 7) {
				if (this.animIds[index + 2] == currentId) {
					runAction(this.animIds[index], 0);
					return true;
				}
			}
			return false;
		}
		return runAction(this.animIds[0], 0);
	}

	private void applyAction(int value, boolean force)
	{
		if (stateFlags == 0x029A0000) {
			setAnimation(0, 2);
			return;
		}
		Unit self;
		int target;
		// 0xFADEBEAD means no value
		if ((value & 0x80000000) != 0) {
			target = value & 0x7FFFFFFF;
		} else if ((animIds[frameIndex + 6] & 0x2) == 0) {
			target = animIds[frameIndex + 2];
			if (target == 0xFADEBEAD) return;
			self = this;
			if (self.kind == 6 && self.state != 1018) {
				// Each remap below adds the same 37 (9 becomes 46). When behavior 0x1 has already
				// added 37, the ids no longer match, so the offset is never applied twice.
				if (self.hasBehavior(0x1)) target += 37;
				if (self.attributes[11] >= 2 && self.attributes[11] <= 4) {
					if (target == 9) target = 46;
					else if (target == 12) target = 49;
					else if (target == 23) target = 60;
					else if (target == 15) target = 52;
					else if (target == 18) target = 55;
				}
			} else if (self.kind == 41 && self.attributes[10] == 7) {
				target += self.facing;
			} else if (self.kind == 26) {
				target = self.adjustForStep(target, self.facing);
			} else if (self.kind == 10 && self.state == 1001) {
				target = angleTable[self.counters[3]];
			}
		} else {
			target = animIds[frameIndex + 2];
			if (target == 0xFADEBEAD) return;
		}
		// The low 12 bits are the animation id. The high bits are passed on as setAnimation flags,
		// with forward play and restart-if-same always set.
		setAnimation(target & 0xFFF, (target & 0xFFFFF000) | 0x2 | 0x1);
	}

	public final void moveTo(int newFlags, int newState)
	{
		// Hooks run before the fields change, so they see the state being left. actionFlags keeps
		// the old stateFlags + state sum.
		leaveState();
		onEvent(newFlags, newState);
		actionFlags = stateFlags + state;
		stateFlags = newFlags;
		state = newState;
		frameIndex = -1;
	}

	public final boolean tryAction(int codeEx, int argEx, int exFlags)
	{
		if (GameController.gameState == 15) {
			switch (argEx) {
				case 1004:
					if (GameController.mode != 2 && kind != 41)
						GameController.playSound(7);
					break;
				case 1008:
				case 1048:
					if (kind != 8 && kind != 50) {
						if (GameController.needsShortDelay()) {
							try {
								Thread.sleep(300L);
							} catch (Exception ex) {
							}
						}
						GameController.playSound(10);
					}
					break;
			}
		}
		lastCode = codeEx;
		lastArg = argEx;
		boolean bc = (lastCode == codeEx && lastArg == argEx);
		if (!bc) {
			codeEx = lastCode;
			argEx = lastArg;
		}
		final int codeRaw = argEx;
		final int argRaw = stateFlags;
		final int stateRaw = state;

		if (codeEx == 0xFFFF0000) {
			codeEx = stateFlags;
		}
		if (codeEx + codeRaw == 0x029C0000) {
			recycle(true);
			return true;
		}

		final int libCode = codeEx, libArg = codeRaw;

		final int searchCode = libCode;
		final int searchArg = libArg;
		int searchIndex = -1;
		if (animIds != null) {
			int searchFrame = searchArg & 0x0FFF;
			int found = -1;
			int length = animIds.length;
			int code;
			// 0xFFFF0000 stands for the current stateFlags. An argument of 0xFFFF matches the
			// first record with that code, whatever its frame.
			final int searchCode2 = (searchCode == 0xFFFF0000) ? stateFlags : searchCode;
			for (int k = 0; k < length; k += 7) {
				code = (animIds[k] & 0xFFFF0000);
				if (code == searchCode2) {
					if (searchArg == 0xFFFF) {
						found = k;
					} else if ((animIds[k] & 0x0FFF) == searchFrame) {
						found = k;
					}
				}
				if (found >= 0) {
					break;	// break from for loop
				}
			}
			searchIndex = found;
		} else {
			searchIndex = -1;
		}

		final int index = searchIndex;
		// With no matching record, the state is still recorded and jumpTarget is cleared, unless
		// exFlags has bit 0x08000000. The result is still false.
		if (index < 0) {
			if ((exFlags & 0x08000000) == 0) {
				actionFlags = stateFlags + state;
				stateFlags = codeEx;
				state = codeRaw;
				jumpTarget = -1;
				frameIndex = -1;
			}
			return false;
		}

		if (codeEx == 0x029A0000) {
			if (!applyFlags(animIds[index + 2])) {
				return true;
			}
		}
		// Bit 0x40000 guards the leave and enter hooks: a tryAction nested inside a hook sees the
		// bit and skips both hooks instead of running them again.
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			if (frameIndex >= 0) leaveState();
			clearFlags(0x40000);
		}
		// onEvent runs before stateFlags and state change, so hooks compare the old state with the
		// incoming one (onEvent tests the old stateFlags when entering 0x00020000).
		if (!hasFlag(0x40000)) {
			addFlags(0x40000);
			onEvent(codeEx, codeRaw);
			clearFlags(0x40000);
		}
		actionFlags = stateFlags + state;
		stateFlags = codeEx;
		state = codeRaw;
		jumpTarget = animIds[index + 1];
		frameIndex = index;
		targetValue = animIds[frameIndex + 3];
		final Unit self;
		final int prevState, prevFlags, oldVelX, oldVelY, flagsValue;
		if (targetValue == 0xFFFFD8E8) {
			// This writes the flag back into the shared record, so every later use of this record
			// also reads GameController.sharedTargetValue.
			animIds[index + 6] = (animIds[index + 6] | 0x800);
		}
		if (((animIds[index + 6]) & 0x0800) != 0) {
			targetValue = GameController.sharedTargetValue;
		}
		applyAction(exFlags, true);
		if (((flagsValue = animIds[frameIndex + 6]) & 0x00040000) == 0) {
			waitCounter = 0;
		}
		oldVelX = velocityX;
		oldVelY = velocityY;
		if (animIds[index + 4] != 0xFADEBEAD && (exFlags & 0x20000000) == 0
				&& (codeRaw != 1003
						|| !intersects(player2.bounds, attackBox))) {
			velocityX = animIds[index + 4];
			if (hasFlag(1))
				velocityX = -velocityX;
			if ((flagsValue & 0x00008000) != 0) velocityX += oldVelX;
		}
		if (animIds[index + 5] != 0xFADEBEAD && (exFlags & 0x10000000) == 0) {
			setSpeedY(animIds[index + 5]);
			if (((flagsValue & 0x00010000) != 0)) velocityY += oldVelY;
		}
		// In state 0x029A0000, a zero target value chains straight to the jump action.
		if (stateFlags == 0x029A0000 && targetValue == 0) {
			runAction(-1, 0);
			return true;
		}
		if (((flagsValue & 0x0100) != 0)) {
			// With bit 0x0100, targetValue packs two 16-bit halves. For example, 0x00050010 calls
			// pickValue(5, 16). The shift is arithmetic, so a negative high half stays negative.
			targetValue = GameController.pickValue(targetValue >> 16, targetValue & 0x0FFFF);
		}
		if (((exFlags & 0x40000000) != 0)) {
			setActive(!hasFlag(1));
		}
		prevState = stateRaw;
		prevFlags = argRaw;
		self = this;
		switch (self.kind) {
			case 2:
				if (self.stateFlags == 0x00020000 && self.state == 101) {
					// Entering 101 from 109 restores the X speed that onEvent saved when 109
					// began. savedX is zeroed either way.
					if ((prevFlags == 0x00020000 && prevState == 109)
							|| (self.hasBehavior(0x08))) {
						self.setSpeedY(verticalSpeed);
						self.setSpeedX(savedX);
					}
					savedX = 0;
				} else if (self.stateFlags == 0x00020000 && self.state == 105 && self.carrier != null
						&& self.carrier.kind == 27 && self.carrier.state == 1029) {
					// 65536 is 0x00010000 with argument 0. The unit is then moved by the carrier's
					// motion for this time step.
					self.tryAction(65536, 0, 0);
					self.posX += GameController.scale(self.carrier.velocityX, GameController.timeStep);
					self.posY += GameController.scale(self.carrier.velocityY, GameController.timeStep);
				}
				break;
			case 41:
				if (self.state == 1051) {
					self.setSpeedX(self.attributes[7] << 8);
					self.setSpeedY(self.attributes[8] << 8);
				}
				break;
		}
		// 0xFFFFD8E9 also chains straight to the jump action after the speeds are applied.
		if (targetValue == 0xFFFFD8E9) {
			runAction(-1, 0);
			return true;
		}
		return true;
	}

	private boolean runAction(int action, int flags)
	{
		// -1 means "follow jumpTarget". A jumpTarget of -1 ends the chain and returns false.
		if (action == -1)
			action = jumpTarget;
		if (action != -1)
			return tryAction(action & 0xFFFF0000, action & 0x0000FFFF, flags);
		return false;
	}

	private boolean onEvent(int flags, int type)
	{
		if (player2 == this && !isTwoPlayer() && flags == 0x00020000) {
			if (stateFlags == 0x00040000)
				addBehavior(0x02000000);
			else
				clearBehavior(0x02000000);

		}

		switch (kind) {
			case 2:
				// By operator precedence, this breaks unless flags is 0x00020000 and type is 109.
				// The first clause can never hold in that case.
				if (flags == 0x00040000 && type == 20 && !isTwoPlayer()
						|| flags != 0x00020000 || type != 109)
					break;
				savedX = velocityX;
				break;
			case 6:
				if (type == 1008) {
					spawnUnit(attributes[13]);
				} else if (type == 1018) {
					recycle(true);
				} else if (type == 1017) {
					cooldown2 = 0;
					if (child != null)
						child.recycle(true);
					child = null;
				} else if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 8:

				if ((type != 1007) && (type != 1010))
					break;
				Unit target;
				if ((target = findEntity(attributes[7], false)) != null) {
					target.activateAlt();
					target.layer2 = 100;
					resortEntity(target);
					if (target.kind == 6)
						target.counters[7] = teamId;
				}
				spawnUnit(attributes[8]);
				break;
			case 10:
				if (flags == 0 && type == 1001) {
					idleTicks = 0;
					if (animation.currentId == 7) {
						if (speedScale < 5) {
							if (GameController.indicator == null) {
								(GameController.indicator = new Animation()).load(
										GameController.sprites[8]);
								GameController.indicator.play(6, 1);
							}
							if (!noLiveUnits())
								speedScale++;
						}
						GameController.playSound(14);
					} else if (animation.currentId == 12) {
						if (GameController.indicator == null && speedScale < 5) {
							(GameController.indicator = new Animation()).load(
									GameController.sprites[8]);
							GameController.indicator.play(6, 1);
						}
						if (!noLiveUnits())
							speedScale = 5;
						GameController.playSound(14);
					} else if (animation.currentId == 14) {
						timer = 50;
						GameController.playSound(7);
						blueScore++;
					} else if (animation.currentId == 41) {
						GameController.playSound(14);
						frameWidth++;
						canRescue++;

						for (int slot = 0; slot < 3; slot++) {
							if ((GameController.slotIcons[slot]) == null) {
								(GameController.slotIcons[slot]) = new Animation();
								(GameController.slotIcons[slot]).load( GameController.sprites[8]);
							}
							int baseX = halfScreenWidth;
							if (slot == 0) {
								baseX -= 45;
							} else if (slot == 2) {
								baseX += 45;
							}
							(GameController.slotIcons[slot]).x = baseX;
							(GameController.slotIcons[slot]).y = 60;
							// frameWidth has already been incremented. With frameWidth 2, slot 0
							// loops 28, slot 1 plays 30 once, and slot 2 loops 29.
							if (slot < (frameWidth - 1))
								GameController.slotIcons[slot].play(28, -1);
							else if (slot == (frameWidth - 1))
								GameController.slotIcons[slot].play(30, 1);
							else
								GameController.slotIcons[slot].play(29, -1);
						}
						GameController.slotTimer = 60;
					} else if (animation.currentId == 15) {
						GameController.playSound(14);

						if (++collected > 99)
							collected = 99;
						blueKills++;
					}
					layer2 = 150;
					resortEntity(this);
					// Index 0 of spriteIds is never matched. If no entry matches, counters[3]
					// keeps its value.
					if ((counters[3]) <= 0) {
						int index;
						for (index = 1; index < spriteIds.length; index++)
							if ((spriteIds[index]) == animation.currentId)
								break;
						if (index < spriteIds.length)
							(counters[3]) = index;
					}
				} else if ((flags == 0) && (type == 1008)) {
					idleTicks = 0;
					player2.performAction(4, this);
					player2.setActive(hasFlag(1));
					GameController.stopSound(14);
					if (GameController.delayAfterStop) {
						try {
							Thread.sleep(200L);
						} catch (InterruptedException ex) {
						}
					}
				} else if (flags == 0 && type == 1007) {
					clearFlags(32);
				} else if (flags == 0 && type == 1009) {
					addFlags(32);
				} else if (flags == 0 && type == 1002) {
					GameController.playSound(14);
				}
				break;
			case 24:
				if (type == 1001) {
					spawnUnit(attributes[7]);

					// fallSpeed counts and indexes cardCosts. The save below writes 400 of them,
					// so cardCosts must hold at least 400.
					cardCosts[fallSpeed++] = (short) teamId;
				}
				break;
			case 26:
				if (type == 1000) {
					timer = 3000;
				} else if (type == 1008) {
					spawnUnit(attributes[10]);
				} else if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 27:
				if (type == 1006) {
					timer = 1000;
				} else if (type == 1004) {
					timer = 1000;
				} else if (type == 1003) {
					clearBehavior(0x00000002);
				} else if (type == 1022 || type == 1026) {
					timer = attributes[13];
				}
				break;
			case 31:
				if (type == 1002)
					GameController.playSound(19);
				break;
			case 33:
				if (type == 1008)
					addFlags(2);
				else if (type == 1001 || type == 1009)
					counters[0] = 60;
				else if (type == 1007 || type == 1011)
					clearFlags(2);
				break;
			case 36:
				if (type == 202)
					timer = 500;
				else if (type == 0) {
					if (hasFlag(1))
						clearFlags(1);
				} else if (type == 54) {
				} else if (type == 204)
					cooldown = 0;
				break;
			case 38:
				if ((type == 1001)) {
					tileY = cameraY;
					posY = tileY << 8;
					layer2 = 150;
					resortEntity(this);
				}
				break;
			case 39:
				if ((flags == 0) && (type == 1001))
					recycle(true);
				break;
			case 40:
				if (type == 1002 && (target = findEntity(attributes[9], false)) != null) {
					target.activateAlt();
					target.layer2 = 100;
					target.posX = posX;
					target.posY = posY;
					target.velocityX = velocityX;
					target.velocityY = velocityY;
					resortEntity(target);
				}
				break;
			case 41:
				if (type == 1001 || type == 1015)
					timer = ((attributes[8]) & 0xFFFF);
				if (hasFlag(4)) {
					if (type == 1015 || type == 1013 || type == 1007 || type == 1001) {
						layer2 = 100;
						resortEntity(this);
					} else {
						layer2 = 101;
						resortEntity(this);
					}
				}
				break;
			case 44:
				if (type == 1001) {
					int col = tileX, row = tileY;
					// Either nonzero attribute replaces the unit's own tile as the saved position.
					if (attributes[11] != 0 || attributes[12] != 0) {
						col = (attributes[11]);
						row = (attributes[12]);
					}
					cardIds[saveCount++] = (short) teamId;
					// The offsets are fixed and sized by type: ints take 4 bytes, for example 10
					// to 13. Card entries fill offsets 44 to 843, since 44 + 2*399 = 842.
					GameController.put(GameController.saveData, 9, (byte) player2.kind);
					GameController.putInt(GameController.saveData, 10, player2.attribute);
					GameController.putInt(GameController.saveData, 14, player2.behaviorFlags);
					GameController.put(GameController.saveData, 18, (byte) speedScale);
					GameController.put(GameController.saveData, 21, (short) elapsedTicks);
					GameController.put(GameController.saveData, 23, (short) coins);
					GameController.put(GameController.saveData, 25, (short) blueScore);
					GameController.put(GameController.saveData, 27,
							GameController.progress);
					GameController.put(GameController.saveData, 28, blueKills);
					GameController.put(GameController.saveData, 29, frameWidth);
					GameController.put(GameController.saveData, 30, canRescue);
					GameController.put(GameController.saveData, 19, collected);
					// Tile coordinates are stored shifted left by 8, matching posY = tileY << 8
					// elsewhere.
					GameController.putInt(GameController.saveData, 32, col << 8);
					GameController.putInt(GameController.saveData, 36, row << 8);
					GameController.put(GameController.saveData, 40, (byte) player2.facing);
					GameController.put(GameController.saveData, 42, fallSpeed);
					for (int i = 0; i < 400; i++)
						GameController.put(GameController.saveData, 44 + (i << 1),
								cardCosts[i]);

					GameController.saveRecord("Asterix",
							GameController.saveData);

					GameController.playSound(14);
				}
				break;
			case 50:
				if (type == 3002) {
					spawnUnit(attributes[7]);
					guardTarget = null;
				}
				break;
			case 55:
				if (flags == 0x00060000 && type == 1003) {
					focusedActor = this;
				}
				break;
			case 58:
				if (type == 1001 || type == 1004) {
					player2.performAction(1, this);
				} else if (type == 1008 || type == 1009) {
					if (velocityX == 0 && velocityY == 0) {
						shootAt(player2.posX, player2.posY, Layout.shotSpeed, GameController.scale(
								Layout.shotSpeed, GameController.timeStep), -1, null);
					}
				}
				break;
			case 61:
				if (type == 1037) {
					player2.performAction(1, this);
				} else if (type == 1008) {
					if (GameController.needsLongDelay()) {
						try {
							Thread.sleep(500L);
						} catch (Exception ex) {
						}
					}
					GameController.playSound(10);
					spawnUnit(attributes[14]);
				} else if (flags == 0x00060000 && type == 1003) {
					GameController.playSound(9);
					focusedActor = this;
				}
				break;
		}
		// For every kind, 3002 drops the child link and recycles this unit, after any per-kind
		// handling above.
		if (type == 3002) {
			child = null;
			recycle(true);
		}
		return true;
	}

	private boolean leaveState()
	{
		switch (kind) {
			case 6:
			case 26:
				// 393216 is 0x00060000. A shared static is cleared only while it still points at
				// this unit.
				if ((stateFlags == 393216) && (state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
			case 61:
				if ((stateFlags == 393216) && (state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
			case 8:
				if (state == 1007)
					recycle(true);
				break;
			case 41:
				if ((stateFlags == 0x00060000) && (state == 1004) && (frontRival == this))
					frontRival = null;
				break;
			case 55:
				if ((state == 1003) && (focusedActor == this))
					focusedActor = null;
				break;
		}
		return true;
	}

	final void resetFlags()
	{
		clearFlags(0x1000);
		addFlags(0x800);
	}

	/**
	 * 0x800 and 0x1000 are kept mutually exclusive; resetFlags swaps them back.
	 */
	final void activateAlt()
	{
		clearFlags(0x800);
		addFlags(0x1000);
		attributes[4] |= 0x1000;
	}

	final boolean hasFlag(int mask)
	{
		if ((attribute & mask) != 0)
			return true;
		return false;
	}

	final boolean hasBehavior(int mask)
	{
		if ((behaviorFlags & mask) != 0)
			return true;
		return false;
	}

	final void addFlags(int mask)
	{
		attribute |= mask;
	}

	final void addBehavior(int mask)
	{
		behaviorFlags |= mask;
	}

	final void clearFlags(int mask)
	{
		attribute &= ~mask;
	}

	final void clearBehavior(int mask)
	{
		behaviorFlags &= ~mask;
	}

	private boolean isActive()
	{
		return hasFlag(1);
	}

	private static boolean isZero(int value)
	{
		if (value == 0)
			return true;
		return false;
	}

	private void setActive(boolean active)
	{
		if (active == hasFlag(1))
			return;
		if (active)
			attribute |= 1;
		else
			attribute &= ~1;
	}

	public final void setAnimation(int id, int flags)
	{
		int direction = -1;
		if ((flags & 0x2) != 0)
			direction = 1;
		// Bit 0x1 calls play(-1, direction) before playing an id that is already current. Bit 0x2
		// plays forward, otherwise backward. Bit 0x10 jumps to the last frame.
		if ((flags & 0x1) != 0 && (animation.currentId) == id)
			animation.play(-1, direction);
		animation.play(id, direction);
		if ((flags & 0x10) != 0)
			animation.setFrame(animation.frameCount() - 1);
	}

	private boolean isAnimReady()
	{
		// True when there is no animation or it has finished.
		if (animation != null
				&& (!animation.isFinished()))
			return false;
		return true;
	}

	private void setSpeedX(int speedX)
	{
		if (this.velocityX != speedX)
			this.velocityX = speedX;
		// Kinds 1 and 2 riding a kind-29 carrier, outside states 100 and 101, add the carrier's
		// speed on top.
		if ((kind == 1) || (kind == 2))
			if ((state != 100) && (state != 101))
				if (carrier != null)
					if (carrier.kind == 29)
						this.velocityX += carrier.velocityX;
	}

	private void setSpeedY(int speedY)
	{
		if (this.velocityY != speedY)
			this.velocityY = speedY;
		if ((kind == 1) || (kind == 2))
			if ((state != 100) && (state != 101))
				if (carrier != null)
					if (carrier.kind == 29)
						this.velocityY += carrier.velocityY;
	}

	private static int accelerateClamped(int value, int step, int limit, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value - step)) < -limit)
				result = -limit;
		} else {
			if ((result = (value + step)) > limit)
				result = limit;
		}
		return result;
	}

	/**
	 * Moves toward zero without crossing it. For example, -300 with step 100 gives -200, and 50
	 * with step 100 gives 0.
	 */
	private static int accelerateToZero(int value, int step, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value + step)) > 0)
				result = 0;
		} else {
			if ((result = (value - step)) < 0)
				result = 0;
		}
		return result;
	}

	private static int decelerateClamped(int value, int step, int limit, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value - step)) < -limit)
				result = -limit;
		} else {
			if ((result = (value + step)) > limit)
				result = limit;
		}
		return result;
	}

	private static int decelerateToZero(int value, int step, boolean negative)
	{
		int result;
		if (negative) {
			if ((result = (value + step)) > 0)
				result = 0;
		} else {
			if ((result = (value - step)) < 0)
				result = 0;
		}
		return result;
	}

	private void updateSpeed()
	{
		// The phase picks the slope: 5 and 6 give Y equal to plus or minus X, and 11 to 14 give
		// plus or minus half of X. With X 512 in phase 11, Y is 256. A negative Y is clamped to 0.
		if (phase == 5) {
			setSpeedX(velocityX);
			setSpeedY(velocityX);
			if (velocityY < 0)
				velocityY = 0;
		} else if (phase == 6) {
			setSpeedX(velocityX);
			setSpeedY(-(velocityX));
			if (velocityY < 0)
				velocityY = 0;
		} else if ((phase == 11) || (phase == 12)) {
			setSpeedX(velocityX);
			setSpeedY((velocityX) >> 1);
			if (velocityY < 0)
				velocityY = 0;
		} else if ((phase == 14) || (phase == 13)) {
			setSpeedX(velocityX);
			setSpeedY(-((velocityX) >> 1));
			if (velocityY < 0)
				velocityY = 0;
		} else {
			setSpeedX(velocityX);
			setSpeedY(0);
		}
	}

}
