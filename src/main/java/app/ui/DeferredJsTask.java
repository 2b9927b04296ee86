package app.ui;

/**
 * This task runs JavaScript code on the content view
 *
 */
public class DeferredJsTask implements Runnable {
	public final ContentViewer viewer;
	public final String script;

	public DeferredJsTask(ContentViewer viewer, String script) {
		this.viewer = viewer;
		this.script = script;
	}

	/**
	 * Logs each deferred script before passing it on. runScript may queue it again if the page is
	 * still blank.
	 */
	@Override
	public void run() {
		ContentViewer.log.info("Running deferred: " + script);
		viewer.runScript(script);
	}
}
