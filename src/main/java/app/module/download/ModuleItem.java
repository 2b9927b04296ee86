/*
 * Describes one installable module by numeric id, file name and description. It derives the name
 * of the zip that carries the file on a download mirror.
 */
package app.module.download;

import support.lang.text.builder.StringUtils;

public class ModuleItem {
    public final int id;
    public final String fileName;
    public final String description;

    public ModuleItem(int id, String fileName, String description) {
        this.id = id;
        this.fileName = fileName;
        this.description = description;
    }

    public String getZipName() {
        // A name without a dot makes substring throw. Example: "Abc.Xyz" gives "abc.zip".
        return (this.fileName.substring(0, this.fileName.indexOf('.')).toLowerCase() + ".zip");
    }

    @Override
    public String toString() {
        // The text form is used in the download logs.
        return StringUtils.builder("MDItem{").append(this.id).append(", fn='").append(this.fileName).append('\'').append(", desc='").append(this.description).append('\'').append('}').toString();
    }
}
