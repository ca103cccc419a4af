/**
 * Mutable screen height that addMenuItem uses to flip item Y coordinates.
 */
final class ScreenConfig {

	public static int screenHeight = 240;

}
