/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package app.dict.format;

public class CodecException extends RuntimeException {
    public CodecException(String message) {
        super(message);
    }

    public CodecException(Throwable e) {
        super(e);
    }
}
