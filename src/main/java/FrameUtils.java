/**
 * Small per-frame helpers: counter reset, layered line drawing and movement reset.
 */
public final class FrameUtils {
    /**
     * Clears the shared counter state so the next frame starts from zero with counting switched
     * off.
     */
    public static void resetCounters() {
        GameObject.counter = 0;
        GameObject.subCounter = 0;
        GameObject.counterActive = false;
    }

    // Draws the same line three times, shifted by one pixel each, relative to the camera
    static void drawBorder(int x1, int y1, int x2, int y2, int upLeftColor, int middleColor, int downRightColor) {
        // The three colours are drawn in order upLeftColor, middleColor, downRightColor, so where
        // the shifted lines overlap, the later colour covers the earlier one.
        Engine.graphics.setColor(upLeftColor);
        Engine.drawLine(Engine.graphics, x1 - GameObject.cameraX - 1, y1 - GameObject.cameraY - 1, x2 - GameObject.cameraX - 1, y2 - GameObject.cameraY - 1);
        Engine.graphics.setColor(middleColor);
        Engine.drawLine(Engine.graphics, x1 - GameObject.cameraX, y1 - GameObject.cameraY, x2 - GameObject.cameraX, y2 - GameObject.cameraY);
        Engine.graphics.setColor(downRightColor);
        Engine.drawLine(Engine.graphics, x1 - GameObject.cameraX + 1, y1 - GameObject.cameraY + 1, x2 - GameObject.cameraX + 1, y2 - GameObject.cameraY + 1);
    }

    /**
     * Only types 61 and 6 get their cooldown cleared; every object has its movement reset.
     */
    static void refreshPlayer(GameObject obj) {
        if (obj.type == 61 || obj.type == 6)
            obj.cooldown = 0;
        obj.movement.reset();
    }
}
