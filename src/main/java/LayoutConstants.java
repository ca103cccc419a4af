/** Constants derived from screen metrics. */
interface LayoutConstants {
    /**
     * Interface fields are fixed when the interface is initialised, so later screenHeight changes
     * are not reflected.
     */
    int bottomMargin = Layout.screenHeight - 10;
}
