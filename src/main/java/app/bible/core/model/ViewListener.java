package app.bible.core.model;

/**
 * The screen that hosts the reading view and takes its calls back; users cast it to
 * MobBibelActivity.
 */
public interface ViewListener {
}
