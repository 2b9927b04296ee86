package app.selecttext.ui;

/**
 * Holds no members. The star listeners cast it to SelectTextActivity to report favourite changes.
 */
public interface SelectTextHost {
}
