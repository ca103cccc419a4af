/**
 * Gives Layout's screen width, 240, under the shorter name width.
 */
interface Dimensions {
    
    int width = Layout.screenWidth;
}
