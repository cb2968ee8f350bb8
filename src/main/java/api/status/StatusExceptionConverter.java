package api.status;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.e;

@com.google.android.gms.common.annotation.a_2
public class StatusExceptionConverter implements e {
    public StatusExceptionConverter() {
    }

    @Override
    public Exception a(Status status) {
        // When status.c() returns 8 the result is a plain StatusException. Every other value gives
        // ApiStatusException.
        return status.c() == 8 ? new StatusException(status.i()) : new ApiStatusException(status.i());
    }
}
