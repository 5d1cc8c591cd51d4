/*
 * Checked, so every parse or lookup call site must handle it. The wrapping constructor reuses the
 * cause's message, so logs show the underlying reason.
 */
package json;

/** Thrown when JSON text can't be parsed or a required value is missing or of another type. */
public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
