/*
 * An IllegalStateException that carries only a message.
 */
package app.voice;

public final class SessionStateException extends IllegalStateException {
    public SessionStateException(String message) {
        super(message);
    }
}
