/*
 * Unchecked exception whose message is the file's absolute path.
 */
package app.pool;

import java.io.File;

public class FileOpenException extends RuntimeException {

    public FileOpenException(final File file) {
        super(file.getAbsolutePath());
    }
}
