/*
 * Discards every progress report, behaving the same as QuietProgress.
 */
package app.module.index;

public final class SilentProgress implements ProgressListener {
	@Override
	public void report(int phase, int progress) {
	}
}
