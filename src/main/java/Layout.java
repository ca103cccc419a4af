/**
 * Gathers the game's screen positions, speeds and larger magnitudes as implicitly public static
 * final fields, most computed from the 240 by 320 size or read from Values. Initializers run in
 * textual order, so a field can only use fields declared above it; Values is initialized on its
 * first call. A field whose initializer calls a method, or reads such a field, is not a
 * compile-time constant, so reading any of them loads Layout and runs all its initializers.
 * Literal-only fields such as COLOR_TEXT are constants that javac copies into every class that
 * reads them.
 */
public interface Layout {
	
	/**
	 * Every width-based field below is derived from this, for example centerX = 240 >> 1 = 120 and
	 * rightSoftKeyX = 240 - 42 = 198.
	 */
	public int screenWidth = Values.getScreenWidth();
	/**
	 * Height drives the vertical fields: centerY = 320 >> 1 = 160, bottomTextY = 310 and
	 * footerTextY = 298.
	 */
	public int screenHeight = Values.getScreenHeight();
	public int layoutF = screenWidth / 2;
	public int layoutG = screenHeight / 2;
	public int layoutAL = screenWidth / 3;
	/**
	 * Multiplying before dividing keeps integer precision: 320 * 3 / 4 = 240, and 240 - 54 = 186.
	 */
	public int footerTop = (screenHeight * 3) / 4 - 54;
	/**
	 * Integer division truncates, so 320 / 3 gives 106.
	 */
	public int layoutAW = screenHeight / 3;
	/**
	 * From here the getters return large magnitudes rather than pixels: layoutH is 16 * 3072 =
	 * 49152, the same figure that layoutI, layoutAp and layoutAT receive.
	 */
	public int layoutH = Values.getLayoutH();
	public int layoutI = Values.getLayoutI();
	public int layoutJ = Values.getLayoutJ();
	public int layoutK = Values.getLayoutK();
	public int layoutL = Values.getLayoutL();
	public int layoutM = Values.getLayoutM();
	public int layoutN = Values.getLayoutN();
	public int layoutO = Values.getLayoutO();
	public int layoutP = Values.getLayoutP();
	public int layoutQ = Values.getLayoutQ();
	public int layoutR = Values.getLayoutR();
	public int layoutS = Values.getLayoutS();
	public int layoutT = Values.getLayoutT();
	public int layoutU = Values.getLayoutU();
	public int layoutV = Values.getLayoutV();
	public int layoutW = Values.getLayoutW();
	public int layoutX = Values.getLayoutX();
	public int layoutY = Values.getLayoutY();
	public int layoutZ = Values.getLayoutZ();
	public int layoutAa = Values.getLayoutAa();
	public int layoutAb = Values.getLayoutAb();
	public int layoutAc = Values.getLayoutAc();
	/**
	 * Reads layoutW, so it has to stay below it, or the forward reference will not compile: 2048
	 * << 1 = 4096.
	 */
	public int runAccel = layoutW << 1;
	public int layoutAe = Values.getLayoutAe();
	public int layoutAf = Values.getLayoutAf();
	public int layoutAg = Values.getLayoutAg();
	public int layoutAh = Values.getLayoutAh();
	public int layoutAi = Values.getLayoutAi();
	public int layoutAj = Values.getLayoutAj();
	public int layoutAk = Values.getLayoutAk();
	public int layoutAl = Values.getLayoutAl();
	public int layoutAm = Values.getLayoutAm();
	public int layoutAn = Values.getLayoutAn();
	public int layoutAo = Values.getLayoutAo();
	public int layoutAp = Values.getLayoutAp();
	public int layoutAq = Values.getLayoutAq();
	public int layoutAr = Values.getLayoutAr();
	public int layoutAs = Values.getLayoutAs();
	public int layoutAt = Values.getLayoutAt();
	public int layoutAu = Values.getLayoutAu();
	public int layoutAv = Values.getLayoutAv();
	public int layoutAw = Values.getLayoutAw();
	public int layoutAx = Values.getLayoutAx();
	public int layoutAy = Values.getLayoutAy();
	public int layoutAz = Values.getLayoutAz();
	public int layoutAA = Values.getLayoutAA();
	public int layoutAB = Values.getLayoutAB();
	public int layoutAC = Values.getLayoutAC();
	public int layoutAD = Values.getLayoutAD();
	public int layoutAE = Values.getLayoutAE();
	public int layoutAF = Values.getLayoutAF();
	public int layoutAG = Values.getLayoutAG();
	public int layoutAH = Values.getLayoutAH();
	public int layoutAI = Values.getLayoutAI();
	public int layoutAJ = Values.getLayoutAJ();
	public int layoutAK = Values.getLayoutAK();
	/**
	 * 12288 is 3 * 4096, the same figure threeUnitsOffset and plusThreeUnits get from their own
	 * getters, so changing one getter leaves the others as they are.
	 */
	public int threeUnits = Values.getThreeUnits();
	public int layoutAM = Values.getLayoutAM();
	public int layoutAN = Values.getLayoutAN();
	public int layoutAO = Values.getLayoutAO();
	public int layoutAP = Values.getLayoutAP();
	public int layoutAQ = Values.getLayoutAQ();
	public int layoutAR = Values.getLayoutAR();
	public int layoutAS = Values.getLayoutAS();
	public int layoutAT = Values.getLayoutAT();
	public int layoutAU = Values.getLayoutAU();
	public int layoutAV = Values.getLayoutAV();
	/**
	 * Text and icon share y 302, 18 pixels above the bottom edge; rightSoftKeyX is x 198, 42
	 * pixels in from the right edge.
	 */
	public int softKeyTextY = screenHeight - 18;
	public int softKeyIconY = screenHeight - 18;
	public int rightSoftKeyX = screenWidth - 42;
	/**
	 * The unit-named fields are multiples of 4096: 16 * 3840 = 61440 = 15 * 4096, and twentyUnits
	 * is 16 * 5120 = 81920 = 20 * 4096.
	 */
	public int fifteenUnits = Values.getFifteenUnits();
	public int rightMarginX = screenWidth - 25;
	public int twentyUnits = Values.getTwentyUnits();
	public int sixteenUnits = Values.getSixteenUnits();
	public int fourUnits = Values.getFourUnits();
	public int threeUnitsOffset = Values.getThreeUnitsOffset();
	public int minusTwoUnits = Values.getMinusTwoUnits();
	public int minusOneUnit = Values.getMinusOneUnit();
	public int twoUnits = Values.getTwoUnits();
	public int minusThreeUnits = Values.getMinusThreeUnits();
	public int plusThreeUnits = Values.getPlusThreeUnits();
	public int plusFourUnits = Values.getPlusFourUnits();
	public int bottomTextY = screenHeight - 10;
	public int bottomPanelY = screenHeight - 40;
	public int belowCenterY = (screenHeight >> 1) + 15;
	/**
	 * 240 - 60 - 38 = 142.
	 */
	public int rightColumnX = (screenWidth - 60) - 38;
	/**
	 * The array references are final, but any code can write their elements, and every reader then
	 * sees the changed value.
	 */
	int[] TILESIZE_STR_X = new int[] {83, 133, 184, 217};
	int[] TILESIZE_STR_Y = new int[] {76, 114, 152, 190};
	int[] TILESIZE_MM_X = new int[] {115, 160, 205, 235};
	int[] TILESIZE_MM_Y = new int[] {110, 145, 180, 215};
	/**
	 * The third entry, 240 >> 1 = 120, is the only computed one; these five x values go with the
	 * seven y values of TILESIZE_SUBCAT_Y.
	 */
	int[] TILESIZE_SUBCAT_X = new int[] {91, 155, screenWidth >> 1, 182, 192};
	public int centerX = screenWidth >> 1;
	int[] TILESIZE_SUBCAT_Y = new int[] {130, 170, 210, 250, 290, 330, 370};
	public int footerTextY = screenHeight - 22;
	public int centerTextY = (screenHeight >> 1) + 26;
	public int footerIconY = screenHeight - 27;
	public int rightEdgeX = screenWidth - 40;
	/**
	 * centerLineY is 160 - 5 = 155, footerTopY is 320 - 25 - 5 = 290, menuTopY is 160 - 96 = 64,
	 * and menuBottomY is 186, the same as centerTextY.
	 */
	public int centerLineY = (screenHeight >> 1) - 5;
	public int footerTopY = (screenHeight - 25) - 5;
	public int menuTopY = (screenHeight >> 1) - 96;
	public int menuBottomY = (screenHeight >> 1) + 26;
	public int rightTextX = screenWidth - 10;
	/**
	 * baseFourUnits equals fourUnits, 16384. Each index field returns the number in its name: 3 to
	 * 6 and 27 to 31.
	 */
	public int baseFourUnits = Values.getBaseFourUnits();
	public int indexThree = Values.getIndexThree();
	public int indexFour = Values.getIndexFour();
	public int indexFive = Values.getIndexFive();
	public int indexSix = Values.getIndexSix();
	public int indexTwentySeven = Values.getIndexTwentySeven();
	public int indexTwentyEight = Values.getIndexTwentyEight();
	public int indexTwentyNine = Values.getIndexTwentyNine();
	public int indexThirty = Values.getIndexThirty();
	public int indexThirtyOne = Values.getIndexThirtyOne();
	/**
	 * With panelWidth equal to the width, panelX is (240 - 240) >> 1 = 0; a narrower panel would
	 * move right by half the difference.
	 */
	public int panelWidth = screenWidth;
	public int panelX = (screenWidth - panelWidth) >> 1;
	public int panelBottomY = screenHeight - 40;
	/**
	 * The box is 196 wide at x (240 - 196) >> 1 = 22 and runs from y 210 to 300. That gives a
	 * boxHeight of 90, and boxInnerHeight takes off 10 and 20 more to leave 60.
	 */
	public int boxWidth = screenWidth - 44;
	public int boxTop = screenHeight - 110;
	public int boxBottom = screenHeight - 20;
	public int boxX = (screenWidth - boxWidth) >> 1;
	public int boxHeight = boxBottom - boxTop;
	public int boxInnerHeight = (boxBottom - boxTop) - 10 - 20;
	public int boxRightX = screenWidth - 10;
	public int centerY = screenHeight >> 1;
	/**
	 * Menu, text and HUD positions in pixels on the 240 x 320 screen.
	 */
	public int COLOR_TEXT = 0;
	public int COLOR_HIGHLIGHT = 1;
	/**
	 * Literal-only fields like this one, COLOR_HIGHLIGHT and MAIN_MENU_LEFT are compile-time
	 * constants, so the classes that read them must be rebuilt after a change.
	 */
	public int TIME_LIMIT = 1000;
	/**
	 * 240 >> 1 = 120, the same value as DIFFICULTY_MENU_Y, menuY and itemsY.
	 */
	public int MENU_Y = screenWidth >> 1;
	public int MAIN_MENU_LEFT = 20;
	/**
	 * Leaves 20 pixels on each side: 240 - 40 = 200 wide, starting at MAIN_MENU_LEFT 20.
	 */
	public int MAIN_MENU_WIDTH = screenWidth - 40;
	public int MAIN_MENU_TOP = 40;
	public int DIFFICULTY_MENU_Y = screenWidth >> 1;
	public int DIFFICULTY_TITLE_Y = 35;
	/**
	 * The loading bar is 100 wide and centred: x = (240 - 100) / 2 = 70. The title sits just
	 * above it and the key prompt takes its place once loading is done.
	 */
	public int PROGRESS_BAR_WIDTH = 100;
	public int PROGRESS_BAR_X = (screenWidth - PROGRESS_BAR_WIDTH) >> 1;
	/**
	 * Each of these three lines reads the one before it: 320 - 66 = 254 for the prompt, 249 for
	 * the bar and 243 for the title.
	 */
	public int PRESS_KEY_Y = screenHeight - 66;
	public int PROGRESS_BAR_Y = PRESS_KEY_Y - 5;
	public int LOADING_TITLE_Y = PROGRESS_BAR_Y - 6;
	public int TEXT_BOX_WIDTH = screenWidth - 40;
	public int TIP_TEXT_WIDTH = screenWidth - 40;
	/**
	 * 240 - 44 = 196: the two coin digits at +12 and +24 fill the 24-wide box at x 208.
	 */
	public int COUNTER_X = screenWidth - 44;
	public int LINE_SPACING = 24;
	public int TEXT_TOP = 40;
	/**
	 * ARROW_Y is 290, 30 above the bottom; FAIL_TEXT_Y is 160 - 20 = 140.
	 */
	public int ARROW_Y = screenHeight - 30;
	public int FAIL_TEXT_Y = (screenHeight >> 1) - 20;
	public int MESSAGE_WIDTH = screenWidth;
	/**
	 * Result screen rows: icons at RESULT_ROW_Y, separator and three digits (DIGIT_X, +12, +24)
	 * at RESULT_DIGIT_Y.
	 */
	public int DIGIT_X = 125;
	/**
	 * Each digit row is 16 pixels above its icon row (100 - 84 = 16), and both tables step by 50.
	 */
	int[] RESULT_ROW_Y = new int[] {100, 150, 200, 250};
	int[] RESULT_DIGIT_Y = new int[] {84, 134, 184, 234};
	/**
	 * dialogWidth and selectionWidth both leave 10 pixels a side, 240 - 20 = 220, which matches
	 * selectionX 10.
	 */
	public int dialogWidth = screenWidth - 20;
	public int dialogCenterY = screenHeight >> 1;
	public int menuX = screenWidth >> 1;
	public int selectionX = 10;
	public int selectionWidth = screenWidth - 20;
	public int menuY = screenWidth >> 1;
	public int itemsY = screenWidth >> 1;
	public int titleY = 35;
	public int textWidth = screenWidth - 20;
	/**
	 * 320 - 30 = 290, the same as ARROW_Y.
	 */
	public int pageIndicatorY = screenHeight - 30;
	/**
	 * Help page rows: icons at helpIconY, their cells and digits at helpCellY. The menu rows and
	 * columns share the TILESIZE_SUBCAT tables above.
	 */
	int[] helpIconY = new int[] {100, 150, 200, 250};
	/**
	 * Each cell row is 12 pixels above its icon row: 100 - 88 = 12.
	 */
	int[] helpCellY = new int[] {88, 138, 188, 238};
	public int originX = screenWidth >> 1;
	public int originY = screenHeight >> 1;
	/**
	 * 16 << 11 = 32768 and -16 * 4864 = -77824, the figures getLayoutT and getLayoutY return. They
	 * are written here directly, so changing those getters does not move these two values.
	 */
	public int defaultCursorX = 16 << 11;
	public int defaultCursorY = -16 * 4864;
	/**
	 * Camera. Offsets are pixels from the view's left or top edge; speeds are pixels per second
	 * << 8 and are scaled by the frame time.
	 */
	public int CAMERA_OFFSET_X = screenWidth >> 1;
	/**
	 * 160 lies inside the 96 to 224 band, 64 pixels from each limit.
	 */
	public int CAMERA_OFFSET_Y = screenHeight >> 1;
	public int CAMERA_MIN_OFFSET_Y = 96;
	public int CAMERA_MAX_OFFSET_Y = 224;
	/**
	 * 240 / 24 - 1 = 9 steps, so the target sits 24 pixels from one edge.
	 */
	public int CAMERA_STEP = 24;
	/**
	 * 240 << 8 = 61440. The two-player speeds, 180 << 8 = 46080, are three quarters of that, and
	 * CAMERA_ACCEL is 30 << 8 = 7680.
	 */
	public int CAMERA_SPEED_X = 240 << 8;
	public int CAMERA_SPEED_Y = 240 << 8;
	public int CAMERA_SPEED_X_2P = 180 << 8;
	public int CAMERA_SPEED_Y_2P = 180 << 8;
	public int CAMERA_ACCEL = 30 << 8;
	/**
	 * The unit's view is one screen high.
	 */
	public int VIEW_HEIGHT = screenHeight;
	/**
	 * Movement. Speeds are pixels per second << 8 (velocityX/velocityY); the accelerations are
	 * added to a velocity once per frame. Negative vertical speeds point up.
	 */
	public int walkSpeed = 72 << 8;
	public int runSpeed = 144 << 8;
	public int slopeSpeed = 48 << 8;
	/**
	 * 2048 is 8 << 8. Added once per frame from rest, it reaches walkSpeed (72 << 8) after 9
	 * frames and runSpeed (144 << 8) after 18.
	 */
	public int walkAccel = 2048;
	public int crawlSpeed = 36 << 8;
	public int climbSpeed = 54 << 8;
	public int carrySpeed = 60 << 8;
	public int dashSpeed = 240 << 8;
	public int hardDashSpeed = 288 << 8;
	public int pushForce = 144 << 8;
	/**
	 * 12288 is 48 << 8, so from rest a fall reaches maxFallSpeed (360 << 8) after 360 / 48 = 7.5,
	 * that is 8, frames. heavyGravity, fastGravity, hangGravity and shotGravity are 64, 80, 16 and
	 * 32 << 8.
	 */
	public int gravity = 12288;
	public int heavyGravity = 16384;
	public int fastGravity = 20480;
	public int hangGravity = 4096;
	public int shotGravity = 8192;
	public int maxFallSpeed = 360 << 8;
	public int liftSpeed = -(96 << 8);
	public int floatSpeed = 48 << 8;
	public int minAirSpeed = 48 << 8;
	/**
	 * airDrift is 4 << 8 and airBoost is 8 << 8.
	 */
	public int airDrift = 1024;
	public int airBoost = 2048;
	public int flySpeed = 120 << 8;
	public int magnetSpeed = 240 << 8;
	public int shotSpeed = 160 << 8;
	public int defaultSpeed = 64 << 8;
	/**
	 * platformMaxSpeed 64 << 8 equals defaultSpeed and MOVE_SPEED; at platformAccel 8 << 8 it is
	 * reached in 8 frames.
	 */
	public int platformAccel = 2048;
	public int platformMaxSpeed = 64 << 8;
	public int MOVE_SPEED = 64 << 8;
	public int FLOW_SPEED = 48 << 8;
	/**
	 * A pickup flying to the HUD aims at this x on the screen.
	 */
	public int hudOffsetX = screenWidth - 20;
	/**
	 * Followers: a negative followMode makes them plan a path round the tiles to player2.
	 */
	public int followMode = -1;
	/**
	 * followDistance 120 << 8 = 30720 exceeds followStep 96 << 8 = 24576 by 24 << 8.
	 */
	public int followDistance = 120 << 8;
	public int followStep = 96 << 8;
	public int followMargin = 0;
	/**
	 * Names Unit reads without the Layout prefix.
	 */
	public int kickForce = 192 << 8;
	/**
	 * stepSize is 18 << 8 = 4608; strongHitSpeedY and hitSpeedY are -36864 and -24576.
	 */
	public int stepSize = 18 << 8;
	public int stepSpeed = 36 << 8;
	public int dropSpeed = 120 << 8;
	public int defaultApproachSpeed = 9 << 8;
	public int distanceLimit = 4 << 8;
	public int strongHitSpeedY = -(144 << 8);
	public int hitSpeedY = -(96 << 8);
	/**
	 * A literal 0, so this is a compile-time constant copied into the classes that read it.
	 */
	public int verticalSpeed = 0;
	public int JUMP_SPEED = 128 << 8;
	public int RUN_SPEED = 96 << 8;
	public int SPEED_STEP = 2048;
	/**
	 * Roaming speeds planAction passes to moveTowardTarget (kind 6 and the kinds named).
	 */
	public int SPEED_DEFAULT = 48 << 8;
	/**
	 * All four are 48 << 8 = 12288, like slopeSpeed, floatSpeed, minAirSpeed and FLOW_SPEED, but
	 * each is its own field, so each can change alone.
	 */
	public int SPEED_KIND_26 = 48 << 8;
	public int SPEED_KIND_55 = 48 << 8;
	public int SPEED_KIND_61 = 48 << 8;
	/**
	 * planAction sets an X speed only above this size, so 0 and -1 leave it unchanged.
	 */
	public int TURN_SPEED_LIMIT = 1;


	/**
	 * The figures behind the fields above. They stand in a class because MicroEmulator's MIDlet
	 * class loader rewrites calls to static methods of an interface into calls it cannot link.
	 */
	final class Values {

		/**
		 * The only width source: Layout's width fields and Dimensions.width read it once, when
		 * Layout is initialized.
		 */
		static int getScreenWidth() {
			return 240;
		}

		/**
		 * The only height source, read once when Layout is initialized; Bounds.bottomMargin
		 * follows from it.
		 */
		static int getScreenHeight() {
			return 320;
		}

		static int getLayoutH() {
			return 16 * 3072;
		}

		static int getLayoutI() {
			return 16 * 3072;
		}

		static int getLayoutJ() {
			return 16 * 2304;
		}

		static int getLayoutK() {
			return 16 * 2304;
		}

		static int getLayoutL() {
			return 6144;
		}

		static int getLayoutM() {
			return 24576;
		}

		static int getLayoutN() {
			return 16384;
		}

		static int getLayoutO() {
			return 1638;
		}

		static int getLayoutP() {
			return 28672;
		}

		static int getLayoutQ() {
			return 20480;
		}

		static int getLayoutR() {
			return 16 * 2304;
		}

		static int getLayoutS() {
			return 11520;
		}

		static int getLayoutT() {
			return 16 << 11;
		}

		static int getLayoutU() {
			return 28672;
		}

		static int getLayoutV() {
			return 20480;
		}

		static int getLayoutW() {
			return 2048;
		}

		static int getLayoutX() {
			return 16 * 2560;
		}

		static int getLayoutY() {
			return -16 * 4864;
		}

		static int getLayoutZ() {
			return -16 * 7680;
		}

		static int getLayoutAa() {
			return 20480;
		}

		static int getLayoutAb() {
			return 8192;
		}

		static int getLayoutAc() {
			return 16 * 2304;
		}

		static int getLayoutAe() {
			return 16384;
		}

		static int getLayoutAf() {
			return -16 * 6400;
		}

		static int getLayoutAg() {
			return -16 * 5120;
		}

		static int getLayoutAh() {
			return 24576;
		}

		static int getLayoutAi() {
			return 8192;
		}

		static int getLayoutAj() {
			return 16 << 11;
		}

		static int getLayoutAk() {
			return 4096;
		}

		static int getLayoutAl() {
			return 20480;
		}

		static int getLayoutAm() {
			return 2048;
		}

		static int getLayoutAn() {
			return 28672;
		}

		static int getLayoutAo() {
			return 7680;
		}

		static int getLayoutAp() {
			return 16 * 3072;
		}

		static int getLayoutAq() {
			return 9728;
		}

		static int getLayoutAr() {
			return 24576;
		}

		static int getLayoutAs() {
			return 16 * 2816;
		}

		static int getLayoutAt() {
			return 2048;
		}

		static int getLayoutAu() {
			return 1024;
		}

		static int getLayoutAv() {
			return 24576;
		}

		static int getLayoutAw() {
			return 24576;
		}

		static int getLayoutAx() {
			return 20480;
		}

		static int getLayoutAy() {
			return 20480;
		}

		static int getLayoutAz() {
			return 20480;
		}

		static int getLayoutAA() {
			return 8192;
		}

		static int getLayoutAB() {
			return 8192;
		}

		static int getLayoutAC() {
			return 8192;
		}

		static int getLayoutAD() {
			return 16 * 3840;
		}

		static int getLayoutAE() {
			return 20480;
		}

		static int getLayoutAF() {
			return 16 * 2560;
		}

		static int getLayoutAG() {
			return 2048;
		}

		static int getLayoutAH() {
			return -16384;
		}

		static int getLayoutAI() {
			return 12288;
		}

		static int getLayoutAJ() {
			return 16 * 5120;
		}

		static int getLayoutAK() {
			return 8192;
		}

		/**
		 * Same figure as getThreeUnitsOffset and getPlusThreeUnits, but kept as separate methods.
		 */
		static int getThreeUnits() {
			return 12288;
		}

		static int getLayoutAM() {
			return 24576;
		}

		static int getLayoutAN() {
			return 16 * 2560;
		}

		static int getLayoutAO() {
			return 16 * 3584;
		}

		static int getLayoutAP() {
			return 8192;
		}

		static int getLayoutAQ() {
			return 16 * 3584;
		}

		static int getLayoutAR() {
			return 12288;
		}

		static int getLayoutAS() {
			return -4096;
		}

		static int getLayoutAT() {
			return 16 * 3072;
		}

		static int getLayoutAU() {
			return 4096;
		}

		static int getLayoutAV() {
			return 20480;
		}

		static int getFifteenUnits() {
			return 16 * 3840;
		}

		static int getTwentyUnits() {
			return 16 * 5120;
		}

		/**
		 * 16 << 12 = 65536 = 16 * 4096.
		 */
		static int getSixteenUnits() {
			return 16 << 12;
		}

		static int getFourUnits() {
			return 16384;
		}

		static int getThreeUnitsOffset() {
			return 12288;
		}

		static int getMinusTwoUnits() {
			return -8192;
		}

		static int getMinusOneUnit() {
			return -4096;
		}

		static int getTwoUnits() {
			return 8192;
		}

		static int getMinusThreeUnits() {
			return -12288;
		}

		static int getPlusThreeUnits() {
			return 12288;
		}

		static int getPlusFourUnits() {
			return 16384;
		}

		static int getBaseFourUnits() {
			return 16384;
		}

		/**
		 * The index getters return small plain numbers, unlike the magnitudes above.
		 */
		static int getIndexThree() {
			return 3;
		}

		static int getIndexFour() {
			return 4;
		}

		static int getIndexFive() {
			return 5;
		}

		static int getIndexSix() {
			return 6;
		}

		static int getIndexTwentySeven() {
			return 27;
		}

		static int getIndexTwentyEight() {
			return 28;
		}

		static int getIndexTwentyNine() {
			return 29;
		}

		static int getIndexThirty() {
			return 30;
		}

		/**
		 * 31 is the highest index here; only indexThirtyOne reads it.
		 */
		static int getIndexThirtyOne() {
			return 31;
		}
	}
}
