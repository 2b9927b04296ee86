package app.module.index;

/**
 * The type TextStore.getInstance() hands out; callers cast it to TextStore.
 */
public interface ModuleIndex {
}
