/*
 * An unchecked exception whose message is chosen by a code; any code other than 1 gives the second
 * message.
 */
package app.exception;

public final class NoActivityException extends RuntimeException {
    // code 1: no activity was created yet; code 0: none of them is alive
    public NoActivityException(int code) {
        super(code == 1 ? "no activity" : "no live activity");
    }
}
