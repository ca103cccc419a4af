/**
 * Interface constants, fixed once, giving three row Y positions from Layout.screenWidth.
 */
interface RowLayout {

	int topRowY = Layout.screenWidth - 30;
	int middleRowY = (Layout.screenWidth >> 2) - 10;
	int bottomRowY = (Layout.screenWidth >> 2) + 80;

}
