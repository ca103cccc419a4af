interface RowLayout {

	/**
	 * These rows are derived from screen width, not screen height.
	 */
	int topRowY = ScreenMetrics.screenWidth - 30;
	int middleRowY = (ScreenMetrics.screenWidth >> 2) - 10;
	int bottomRowY = (ScreenMetrics.screenWidth >> 2) + 80;

}
