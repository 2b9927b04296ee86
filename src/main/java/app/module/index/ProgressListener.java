package app.module.index;

public interface ProgressListener {
	/**
	 * phase runs 0 to 3 during indexing, and percent runs 0 to 100 within it.
	 */
	public void report(int phase, int percent);
}
