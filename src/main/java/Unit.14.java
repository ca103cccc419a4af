final class Unit implements Layout {

	static final int TYPE_PLAYER   = 0;
	static final int TYPE_PIG      = 6;
	static final int TYPE_ROMAN    = 18;
	static final int TYPE_VEGETABLE= 20;
	static final int TYPE_BOAR     = 26;
	static final int TYPE_OBELIX   = 27;
	static final int TYPE_CENTURION= 29;
	static final int TYPE_ROMAN55  = 33;
	static final int TYPE_CAMP     = 41;
	static final int TYPE_DOGMATIX = 42;
	static final int TYPE_ASTERIX  = 49;
	static final int TYPE_CRUMB    = 51;
	static final int TYPE_ROMANBOSS= 53;
	static final int TYPE_CHAIN    = 55;
	static final int TYPE_GAUL     = 57;
	static final int TYPE_LEGION   = 58;
	static final int TYPE_VILLAGE  = 59;
	static final int TYPE_ROMANFLY = 61;

	private static final int STATE_WAIT_TIMER  = 1000;
	private static final int STATE_SLED_START  = 1035;
	private static final int STATE_JUMP        = 1036;
	private static final int STATE_SWOON       = 1038;
	private static final int STATE_SLIP        = 1039;
	private static final int STATE_WALK_OFF    = 1040;
	private static final int STATE_FX_FLY      = 1043;
	private static final int STATE_FX_ASCEND   = 1044;

	public static boolean enabled;
	public static int counter;
	private int state;
	private static boolean initialized;
	private static boolean loaded;
	private static boolean locked;
	private int facing;

	private static int[][] pathCache = new int[100][5];
	private static int[] levelLimits;

	private static int[] frameMap;

	/** Viewport X origin in world space (scroll offset). */
	static int cameraX;
	/** Viewport Y origin in world space (scroll offset). */
	static int cameraY;

	static Unit currentUnit;

	private static Unit player;

	private static boolean wallLeft;
	private static boolean wallRight;

	/** Next unit in the list that starts at firstSprite. */
	Unit nextUnit;

	/** Head of the unit list. */
	static Unit firstSprite;

	/** Unit kind. See TYPE_* constants. */
	int  kind;

	/** X position. */
	int  tileX;

	/** Y position. */
	int  tileY;

	int layer2;

	/** Parameter array. Encoding depends on the unit kind. */
	short[] attributes;

	private int  cooldown;

	private long timer;

	/** Ticks counted by the effect states. */
	private int idleTicks;

	private BitmapFont animator;

	public static Unit lastTarget;

	public static Unit cursorUnit;

	/** The unit restored by loadLevel. */
	static Unit player2;

	public static int speedScale;
	public static int elapsedTicks;
	public static int coins;
	public static int blueScore;
	public static int frameWidth;
	public static int canRescue;

	public static int blueKills;
	/** Unit spawned while in STATE_SWOON. */
	public Unit child;
	/** Current bounding box [x1, y1, x2, y2] in pixels. */
	public int[] bounds;
	private int[] attackBox;
	/** Trigger region [x1, y1, x2, y2] built by updateCollisionRegion. */
	private int[] bounds2;
	/**
	 * Box offsets [x, y, width, height] relative to the position; the x offset
	 * is mirrored depending on flag 1.
	 */
	private static int[] baseBox;
	/** Loaded from offset 42 of the level data. */
	public static short fallSpeed;
	/** 400 values loaded from the level data. */
	public static short[] cardCosts;

	/**
	 * Build bounds2 from the sprite frame rectangle selected by the unit's kind,
	 * or, for some kinds, as a square of 90 pixels around the position.
	 */
	private void updateCollisionRegion()
	{
		int attackId = -1;
		// ── Determine sprite frame based on unit kind ─────────────────────
		switch (kind) {
			case TYPE_PLAYER:
				attackId = GameController.spriteIndex(attributes[15]);
				break;
			case TYPE_PIG:
				attackId = GameController.spriteIndex(attributes[15]);
				break;
			case TYPE_ROMAN:
				attackId = GameController.spriteIndex(attributes[16]);
				break;
			case TYPE_VEGETABLE:
				attackId = GameController.spriteIndex(attributes[10]);
				break;
			case TYPE_BOAR:
				attackId = GameController.spriteIndex(attributes[9]);
				break;
			case TYPE_OBELIX:
				attackId = GameController.spriteIndex(attributes[16]);
				break;
			case TYPE_CENTURION:
				attackId = GameController.spriteIndex(attributes[8]);
				break;
			case TYPE_ROMAN55:
				attackId = GameController.spriteIndex(attributes[8]);
				break;
			case TYPE_CAMP:
				attackId = GameController.spriteIndex(attributes[12]);
				break;
			case TYPE_DOGMATIX:
				attackId = GameController.spriteIndex(attributes[16]);
				break;
			case TYPE_ASTERIX:
				attackId = GameController.spriteIndex(attributes[10]);
				break;
			case TYPE_CRUMB:
				attackId = GameController.spriteIndex(attributes[8]);
				break;
			case TYPE_ROMANBOSS:
				attackId = GameController.spriteIndex(attributes[7]);
				break;
			case TYPE_CHAIN:
				attackId = GameController.spriteIndex(attributes[7]);
				break;
			case TYPE_GAUL:
				attackId = GameController.spriteIndex(attributes[9]);
				break;
			case TYPE_LEGION:
				attackId = GameController.spriteIndex(attributes[7]);
				break;
			case TYPE_VILLAGE:
				attackId = GameController.spriteIndex(attributes[7]);
				break;
			case TYPE_ROMANFLY:
				attackId = GameController.spriteIndex(attributes[7]);
				break;
		}

		// If a valid sprite frame is defined, copy its rectangle
		if (attackId >= 0) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			// attackId is now the raw sprite frame index
			bounds2[0] = GameController.frameRects[(attackId << 2)];
			bounds2[1] = GameController.frameRects[(attackId << 2) + 1];
			bounds2[2] = GameController.frameRects[(attackId << 2) + 2];
			bounds2[3] = GameController.frameRects[(attackId << 2) + 3];
			return;
		}

		// Fixed square around the position
		if (((kind == TYPE_PIG && attributes[11] == 0) ||
			 (kind == TYPE_ROMANFLY && attributes[12] == 2) ||
			 (kind == TYPE_BOAR)) && hasFlag(4)) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			// Half-size 90, so the square is 180 pixels on a side.
			bounds2[0] = tileX - 90;
			bounds2[1] = tileY - 90;
			bounds2[2] = tileX + 90;
			bounds2[3] = tileY + 90;
			return;
		}

		// Chain units get the square whatever flag 4 is. When no branch applies, bounds2 keeps
		// whatever it held before.
		if (kind == TYPE_CHAIN) {
			if (bounds2 == null) {
				bounds2 = new int[4];
			}
			bounds2[0] = tileX - 90;
			bounds2[1] = tileY - 90;
			bounds2[2] = tileX + 90;
			bounds2[3] = tileY + 90;
		}
	}

	/**
	 * True when the trigger region has been built.
	 *
	 * @return true if bounds2 is non-null.
	 */
	private boolean hasCollisionRegion(){
		if (this.bounds2 != null) {
			return true;
		}
		return false;
	}

	/**
	 * Test this unit's box, on each side, against units flagged 4096 or 256 that
	 * are of kind 6, or of kind 34 and not in state 1021. A hit with the box on
	 * the opposite side calls setActive with the inverted flag 1.
	 */
	private void checkCollisions()
	{
		boolean flag = false;
		int[] playerBox = new int[4];
		int[] enemyBox = new int[4];

		// Build this unit's box from the offsets and position
		if (!hasFlag(1)) {
			enemyBox[0] = baseBox[0];
		} else {
			// Reflects the box about the position. Offset 5 with width 20 spans 5..25 unflipped
			// and -25..-5 flipped.
			enemyBox[0] = -baseBox[0] - baseBox[2];
		}
		enemyBox[1] = baseBox[1];
		enemyBox[2] = baseBox[2];
		enemyBox[3] = baseBox[3];
		enemyBox[0] += tileX;
		enemyBox[1] += tileY;
		// Width and height become the right and bottom edges. This works only after the left and
		// top edges have been moved by the position.
		enemyBox[2] += enemyBox[0];
		enemyBox[3] += enemyBox[1];

		// Loop through all units to find potential collision targets
		Unit e = Unit.firstSprite;
		while (e != null) {
			boolean isTarget = e.hasFlag(4096) || e.hasFlag(256);
			if (isTarget
					&& (e.kind == TYPE_PIG || (e.kind == 34 && e.state != 1021))
					&& (e.isBehind(player2) || isFacing(player2))) {
				// A box of zero width, from baseBox[2] == 0, never counts as a hit.
				if (enemyBox[0] != enemyBox[2] && rectsOverlap(enemyBox, e.bounds)) {
					flag = true;
					break;
				}
			}
			e = e.nextUnit;
		}

		// Same box mirrored to the other side
		if (hasFlag(1)) {
			playerBox[0] = baseBox[0];
		} else {
			playerBox[0] = -baseBox[0] - baseBox[2];
		}
		playerBox[1] = baseBox[1];
		playerBox[2] = baseBox[2];
		playerBox[3] = baseBox[3];
		playerBox[0] += tileX;
		playerBox[1] += tileY;
		playerBox[2] += playerBox[0];
		playerBox[3] += playerBox[1];

		e = firstSprite;
		// This loop runs only when the first side found no hit. Only a hit on the mirrored side
		// changes anything, by flipping flag 1.
		while (e != null && !flag) {
			boolean isTarget = e.hasFlag(4096) || e.hasFlag(256);
			if (isTarget
					&& (e.kind == TYPE_PIG || (e.kind == 34 && e.state != 1021))
					&& (!e.isBehind(player2) || !isFacing(player2))) {
				if (playerBox[0] != playerBox[2] && rectsOverlap(playerBox, e.bounds)) {
					setActive(!hasFlag(1));
					return;
				}
			}
			e = e.nextUnit;
		}
	}

	/**
	 * Test whether two axis-aligned bounding boxes overlap.
	 * Touching edges count as overlapping; a box whose two corners coincide
	 * never overlaps.
	 *
	 * @param a First AABB [x1, y1, x2, y2] (null safe: returns false).
	 * @param b Second AABB [x1, y1, x2, y2] (null safe: returns false).
	 * @return true if the boxes overlap.
	 */
	private static boolean rectsOverlap(int[] a, int[] b) {
		if (a == null || b == null) {
			return false;
		}
		try {
			if (a[0] > b[2]) return false;
			if (a[2] < b[0]) return false;
			if (a[1] > b[3]) return false;
			if (a[3] < b[1]) return false;
			// Checked after the range tests, so a single-point box never overlaps, even one lying
			// inside the other.
			if (a[0] == a[2] && a[1] == a[3]) return false;
			if (b[0] == b[2] && b[1] == b[3]) return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Test whether a point lies inside an AABB (inclusive boundaries).
	 *
	 * @param x X coordinate of the point.
	 * @param y Y coordinate of the point.
	 * @param box AABB [x1, y1, x2, y2] (null safe: returns false if null).
	 * @return true if (x, y) is on or inside the box.
	 */
	private static boolean pointInRect(int x, int y, int[] box) {
		if (box == null) {
			return false;
		}
		if (x < box[0]) return false;
		if (x > box[2]) return false;
		if (y < box[1]) return false;
		if (y > box[3]) return false;
		return true;
	}

	/**
	 * Test whether the screen viewport overlaps a given AABB. Constructs the
	 * viewport rect from screen origin (cameraX, cameraY) and Layout dimensions.
	 *
	 * @param box Target bounding box (null safe: returns false).
	 * @return true if any part of the viewport overlaps box.
	 */
	static boolean overlapsOrigin(int[] box) {
		if (box == null) {
			return false;
		}
		// Screen rect in world space: [cameraX..cameraX+screenWidth] ×
		// [cameraY..cameraY+screenHeight]
		int[] screen = new int[4];
		screen[0] = cameraX;
		screen[1] = cameraY;
		screen[2] = screen[0] + screenWidth;
		screen[3] = screen[1] + screenHeight;
		return rectsOverlap(screen, box);
	}

	/**
	 * Test whether the segment from (box[0], box[1]) to (box[2], box[3])
	 * intersects any of the four edges of rect `other`.
	 *
	 * @param box Segment end points [x1, y1, x2, y2].
	 * @param other AABB [x1, y1, x2, y2] whose edges are tested.
	 * @return true if the segment crosses one of the edges.
	 */
	private static boolean touchesEdge(int[] box, int[] other) {
		// Tests the left, right, top and bottom edges in turn; only a result of 1 counts as a hit.
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[1], other[0], other[3]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[2], other[1], other[2], other[3]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[1], other[2], other[1]) == 1)
			return true;
		if (GameController.segmentsIntersect(box[0],
				box[1], box[2], box[3], other[0], other[3], other[2], other[3]) == 1)
			return true;
		return false;
	}

	/**
	 * Approximate length of the vector (dx, dy) without a square root.
	 *
	 * @param dx Distance along X axis (any sign).
	 * @param dy Distance along Y axis (any sign).
	 * @return Approximate distance (1 instead of 0, to avoid division by zero).
	 */
	private static int distanceEstimate(int dx, int dy) {
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		// For dx=30 and dy=40 the shorter side is 30, giving 70 - 15 - 7 + 1 = 49 against a true
		// length of 50.
		int minVal = Math.min(adx, ady);
		// Sum of both axes minus a correction of about 0.69 of the shorter one
		int distance = adx + ady - (minVal >> 1) - (minVal >> 2) + (minVal >> 4);
		return (distance == 0) ? 1 : distance;
	}

	/**
	 * Sign function: returns -1, 0, or +1 based on the sign of value.
	 *
	 * @param value Integer to evaluate.
	 * @return -1 if negative, 0 if zero, 1 if positive.
	 */
	public static int sign(int value){
		if(value == 0)
			return 0;
		else
			return value < 0 ? -1 : 1;
	}

	/**
	 * Write -1 at offset 27 of the level data, then pass the buffer to
	 * loadLevelFile under the name "Asterix".
	 */
	public static void initLevel() {
		// The byte is written before the buffer is handed over, so it is part of what
		// loadLevelFile receives. loadLevel does not read offset 27.
		GameController.writeByte(GameController.levelData, 27, -1);
		GameController.loadLevelFile("Asterix", GameController.levelData);
	}

	/**
	 * Restore the player unit and the global values from the level data.
	 */
	public static void loadLevel()
	{
		// Kind 2 selects cursorUnit, any other kind lastTarget
		if (GameController.readByte(GameController.levelData, 9) == 2) {
			player2 = player = cursorUnit;
		} else {
			player2 = player = lastTarget;
		}

		// Restore player2 state
		player2.kind = GameController.readByte(GameController.levelData, 9);
		player2.energy = GameController.readInt(GameController.levelData, 0xA);
		player2.score = GameController.readInt(GameController.levelData, 0xE);

		speedScale = GameController.readByte(GameController.levelData, 0x12);
		elapsedTicks = GameController.readShort(GameController.levelData, 0x15);
		coins = GameController.readShort(GameController.levelData, 0x17);
		blueScore = GameController.readShort(GameController.levelData, 0x19);

		blueKills = GameController.readByte(GameController.levelData, 0x1C);
		frameWidth = GameController.readByte(GameController.levelData, 0x1D);
		canRescue = GameController.readByte(GameController.levelData, 0x1E);

		player2.posX = GameController.readInt(GameController.levelData, 0x20);
		player2.posY = GameController.readInt(GameController.levelData, 0x24);
		player2.facing = GameController.readByte(GameController.levelData, 0x28);

		fallSpeed = GameController.readShort(GameController.levelData, 0x2A);

		// cardCosts must already hold at least 400 entries. The shorts sit two bytes apart from
		// 0x2C, so the last one starts at 842.
		for (int i = 0; i < 400; i++) {
			cardCosts[i] = GameController.readShort(GameController.levelData, 0x2C + (i << 1));
		}

		// Derive the position from the stored values
		player2.tileX = GameController.toTileCoord(player2.posX);
		player2.tileY = GameController.toTileCoord(player2.posY);
		player2.updateBox();
	}

	/**
	 * Per-tick update. Outside STATE_JUMP, when attributes[12] is neither 0 nor 1,
	 * it runs the spawner states 1000 to 1040; otherwise the pickup and effect
	 * states.
	 */
	private void updateState2() {
		if (state != STATE_JUMP && attributes[12] != 0 && attributes[12] != 1) {
			if (attributes[12] == 2) {
				attributes[11] = 0;
				updateTriggered();
				// Restored after updateTriggered, so that call cannot take the unit out of this
				// branch.
				attributes[12] = 2;
				return;
			}

			switch (state) {
				case STATE_WAIT_TIMER:
					if (isWaitOver()) {
						moveTo(393216, 1038);
						emitEvent(18, facing, 2);
					}
					break;
				case STATE_SWOON:
					if (attackBox[0] != attackBox[2]) {
						// Spawn the child once
						if (this.child == null) {
							// The child is made only once per swoon and only while attackBox is
							// not empty. Clearing it when the animation ends lets the next swoon
							// spawn a new one. With state 1039 and attributes[12] = 3, the child
							// itself runs the spawner branch.
							child = createSprite(61, 24, attackBox[0], attackBox[1], 0, 13);
							child.facing = facing;
							child.state = 1039;
							child.attributes[12] = 3;
						}
					}
					if (isAnimReady()) {
						child = null;
						moveTo(393216, 1000);
						emitEvent(0, facing, 2);
						// Reloads the wait for the next STATE_WAIT_TIMER pass.
						timer = attributes[8];
					}
					break;
				case STATE_SLIP:
					// Move along the facing direction
					if (facing == 0 || facing == 1) {
						setSpeedX(0);
						setSpeedY((facing == 0) ? -stepSpeed : stepSpeed);
					} else {
						setSpeedX((facing == 2) ? -stepSpeed : stepSpeed);
						setSpeedY(0);
					}
					if (tryAssist(player2)) {
						moveTo(393216, 1040);
						setAnimation(25, 2);
					}
					break;
				case STATE_WALK_OFF:
					stop();
					if (isAnimReady()) {
						recycle(true);
					}
					break;
			}

			// Centre of player2's last box; for x from 10 to 30 this gives 20. This runs after the
			// switch in every spawner state. With bounds2 still null it never matches.
			boolean inRect = pointInRect((player2.lastBounds[0] + player2.lastBounds[2]) >> 1, (player2.lastBounds[1] + player2.lastBounds[3]) >> 1, bounds2);
			if (inRect) {
				// Setting 2 sends every later tick through the early branch above until
				// attributes[12] changes.
				attributes[12] = 2;
				moveTo(393216, 1000);
				emitEvent(0, facing, 2);
			}
			return;
		}

		// Units in STATE_JUMP skip updateCargo.
		if (state != STATE_JUMP) {
			updateCargo();
		}

		switch (state) {
			// States 1034 and 1041 also react to player2's attackBox, while 1035 and 1042 react
			// only to its bounds. Here state is 1034 or 1041, so the target is always
			// STATE_FX_ASCEND.
			case 1034:
			case 1041:
				{
					boolean overlapped = rectsOverlap(bounds, player2.bounds);
					if (!overlapped) {
						overlapped = rectsOverlap(bounds, player2.attackBox);
					}
					if (!overlapped) {
						break;
					}
					// Touching player2: switch to an effect state
					tryAction(0, state == STATE_SLED_START ? STATE_FX_FLY : STATE_FX_ASCEND, 0);
					// 100 is also the floor the effect states keep cooldown at.
					cooldown = 100;
					return;
				}
			case STATE_SLED_START:
			case 1042:
				if (rectsOverlap(bounds, player2.bounds)) {
					// Touching player2: switch to an effect state
					tryAction(0, state == STATE_SLED_START ? STATE_FX_FLY : STATE_FX_ASCEND, 0);
					cooldown = 100;
					return;
				}
				break;
			case STATE_JUMP:
				// Recycle once off screen
				if (tileY - cameraY < screenHeight && tileY - cameraY > -72 && tileX - cameraX < screenWidth && tileX - cameraX > -18) {
					break;
				}
				recycle(true);
				break;
			case STATE_FX_FLY:
			case STATE_FX_ASCEND:
				// From idleTicks 5 to 9 cooldown grows by 25 a tick, from 100 to 225. From 10 it
				// falls by 25, reaching 100 at idleTicks 14. From then on every tick drops it to
				// 75, re-sorts the unit with layer 98, and clamps it back to 100.
				if (idleTicks >= 5) {
					if (idleTicks < 10) {
						cooldown += 25;
					} else {
						cooldown -= 25;
						if (cooldown <= 100) {
							layer2 = 98;
							Unit.resortEntity(this);
						}
					}
				}
				if (cooldown < 100) {
					cooldown = 100;
				}
				idleTicks++;
				return;
		}
	}
}
