/*
 * Checks how StatusExceptionConverter maps a Play services Status to an exception: code 8 yields a
 * plain StatusException and the other codes tested an ApiStatusException, each carrying the status
 * message. When the Status has no message, the exception message is the code's name,
 * INTERNAL_ERROR for 8 and TIMEOUT for Status.RESULT_TIMEOUT.
 */
package api.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusExceptionConverterTest {
    private final StatusExceptionConverter converter = new StatusExceptionConverter();

    @Test
    public void codeEightGivesStatusExceptionAndOtherCodesApiStatusException() {
        Exception interrupted = converter.getException(new Status(8, "internal error"));
        assertSame(StatusException.class, interrupted.getClass());
        assertEquals("internal error", interrupted.getMessage());

        Exception other = converter.getException(new Status(7, "network error"));
        assertSame(ApiStatusException.class, other.getClass());
        assertEquals("network error", other.getMessage());

        Exception unnamed = converter.getException(new Status(8));
        assertSame(StatusException.class, unnamed.getClass());
        assertEquals("INTERNAL_ERROR", unnamed.getMessage());

        Exception timeout = converter.getException(Status.RESULT_TIMEOUT);
        assertSame(ApiStatusException.class, timeout.getClass());
        assertEquals("TIMEOUT", timeout.getMessage());
    }
}
