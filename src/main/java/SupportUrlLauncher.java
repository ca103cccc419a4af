/**
 * Runnable that opens the URL given by the URL-SUPPORT application property.
 */
final class SupportUrlLauncher implements Runnable {
    /**
     * getAppProperty returns null when URL-SUPPORT is absent, so the property must be set.
     */
    private String supportUrl = Engine.midlet.getAppProperty("URL-SUPPORT");

    public final void run() {
        Engine.openUrl(supportUrl.trim());

        try {
            // The thread then waits one second; an interrupt ends the wait and is ignored.
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }
    }
}
