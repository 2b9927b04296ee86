/*
 * Wraps one script as a Runnable that passes it to ContentViewer.runScript, which queues it until
 * the content page has loaded.
 */
package app.ui;

public class JsCallTask implements Runnable {
	public final ContentViewer viewer;
	public final String script;

	public JsCallTask(ContentViewer viewer, String script) {
		this.viewer = viewer;
		this.script = script;
	}

	@Override
	public void run() {
		viewer.runScript(script);
	}
}
