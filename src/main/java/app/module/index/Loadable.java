/*
 * Declares no methods; ModuleIndexer holds the text store's cache through this type.
 */
package app.module.index;

public interface Loadable {
}
