package api.status;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

@com.google.android.gms.common.annotation.KeepForSdk
public class StatusExceptionConverter implements StatusExceptionMapper {
    public StatusExceptionConverter() {
    }

    @Override
    public Exception getException(Status status) {
        // When status.getStatusCode() returns 8 the result is a plain StatusException. Every other value gives
        // ApiStatusException.
        return status.getStatusCode() == 8 ? new StatusException(status.zza()) : new ApiStatusException(status.zza());
    }
}
