package api.status;

/**
 * A StatusException for a failed Status whose code is not 8; StatusExceptionConverter makes it
 * with the status message.
 */
public class ApiStatusException extends StatusException {

    public ApiStatusException(String str) {
        super(str);
    }
}
