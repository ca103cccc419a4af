/**
 * Holds one bottom margin: Layout's screen height minus ten, 320 - 10 = 310.
 */
interface Bounds {

    int bottomMargin = Layout.screenHeight - 10;
}
