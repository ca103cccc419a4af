/**
 * Mutable static layout values for panels, buttons, a grid, header and footer, hints and a bar.
 * Several are computed once at class load from Layout's screen sizes and from fields declared
 * above them. Static initialisers run in textual order, so moving a field can change the values
 * derived from it.
 */
final class LayoutMetrics {

	public static int panelWidth = 180;
	public static int panelMargin = 50;
	public static int panelPadding = 50;
	public static int touchX;
	public static int touchY;
	public static int buttonWidth = 60;
	public static int buttonHeight = 60;
	/**
	 * These positions are fixed once, when the class loads. Changes to Layout made later
	 * are not picked up.
	 */
	public static int leftColumnX = Layout.screenHeight - buttonHeight;
	public static int rightColumnX = Layout.screenWidth - buttonWidth;
	public static int centerColumnX = leftColumnX;
	public static boolean isVisible = true;
	public static int scrollOffset = 0;
	public static int selectedIndex = 0;
	public static int pageIndex = 0;
	public static int lastIndex = 0;
	public static int rowCount = 3;
	public static int columnCount = 3;
	public static int cellWidth = 60;
	public static int cellHeight = 60;
	public static int gridOriginX = -20;
	/**
	 * With a 240-pixel Layout.screenHeight the grid is 3 * 60 = 180 high, so gridOriginY is 240 -
	 * 180 + 35 = 95.
	 */
	public static int gridOriginY = (Layout.screenHeight - (rowCount * cellHeight)) + 35;
	public static int dragOffset = 0;
	public static int gridGap = 3;
	/**
	 * The grid centre uses the grid origins as written, and centre X comes from gridOriginX.
	 */
	public static int gridCenterX = gridOriginX + ((columnCount * cellWidth) / 2);
	public static int gridCenterY = gridOriginY + ((rowCount * cellHeight) / 2);
	public static int headerHeight = 55;
	public static int footerHeight = 55;
	public static int footerY = Layout.screenWidth - headerHeight;
	public static int contentCenterY = (Layout.screenHeight / 2) + 24;
	public static int labelHeight = 55;
	public static int iconSize = 55;
	public static int hintX = footerY - 60;
	public static int hintY = contentCenterY + 30;
	public static int barWidth = 50;
	public static int barHeight = 50;
	/**
	 * Half the screen width minus half of barWidth centres the bar; each right shift rounds down.
	 */
	public static int barX = (Layout.screenWidth >> 1) - (barWidth >> 1);
	public static int barSpacing = 5;
}
