final class UrlSupportTask implements Runnable {

    /**
     * The property is read once, when the task is constructed, not when it runs.
     */
    private String url = GameController.midlet.getAppProperty("URL-SUPPORT");

    @Override
    public final void run() {
        GameController.platformRequest(this.url.trim());
        try {
            // The one-second pause gives platformRequest time to act before the state changes. An
            // interruption only cuts the wait short, and the state is still set to -1.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
		GameController.runState = -1;
    }
}
