package app.dict.format;

/**
 * Subclasses define reset. counting starts at 0.
 */
public abstract class SearchStep {
    public int counting = 0;
    
    public abstract void reset();
}
