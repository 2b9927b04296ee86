/*
 * Progress listener that ignores every report, for indexing runs without a display.
 */
package app.module.index;

public final class QuietProgress implements ProgressListener {
	@Override
	public void report(int phase, int percent) {
	}
}
