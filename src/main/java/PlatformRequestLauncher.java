import javax.microedition.midlet.MIDlet;

/**
 * Runnable that passes GameController.operatorUrl (URL-OPERATOR) to the MIDlet's platform request.
 */
final class PlatformRequestLauncher implements Runnable {
    public final void run() {
        // Any exception, including a failed request, is dropped and also skips the one-second
        // wait.
        try {
            ((MIDlet) GloftMOUN.instance).platformRequest(GameController.operatorUrl);

            Thread.sleep(1000L);
        } catch (Exception ignored) {
        }
    }
}
