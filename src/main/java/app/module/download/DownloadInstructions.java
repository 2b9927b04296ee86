/*
 * Holds the module items to fetch in one batch, which the downloader reads as its task parameters.
 */
package app.module.download;

import java.util.ArrayList;
import java.util.List;

import support.lang.text.builder.StringUtils;

public class DownloadInstructions {
    public List items = new ArrayList();

    @Override
    public String toString() {
        // Prints only the item count, so large batches log briefly.
        return StringUtils.builder("DownloadInstructions{items=").append(this.items.size()).append('}').toString();
    }
}
