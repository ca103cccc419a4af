/**
 * Reads the URL-SUPPORT property when constructed; run hands it trimmed to GameState, then sleeps
 * one second.
 */
final class UrlSupportFetcher implements Runnable {

	private String urlSupport = GameState.midlet.getAppProperty("URL-SUPPORT");


	public final void run() {
		GameState.setUrlSupport(urlSupport.trim());
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
		}
	}
}
