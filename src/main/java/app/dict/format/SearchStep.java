package app.dict.format;

/**
 * Subclasses define reset. refCount starts at 0.
 */
public abstract class SearchStep {
    public int refCount = 0;
    
    public abstract void reset();
}
