/**
 * Holds one shared int constant equal to BaseValues.BASE minus ten.
 */
interface OffsetConstants {
    public static final int adjustedBase = BaseValues.BASE-10;
}
