/*
 * Pairs an item with the numeric status code logged for one step of its install.
 */
package app.module.download;

public class ItemStatus {
    public int status;
    public ModuleItem item;

    public ItemStatus(int status, ModuleItem item) {
        this.status = status;
        this.item = item;
    }
}
