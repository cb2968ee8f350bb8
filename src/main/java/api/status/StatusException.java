package api.status;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

/**
 * An exception that represents a failed operation.
 */
public class StatusException extends Exception {

    /**
     * The deprecated no-argument constructor leaves the detail message null. Both other
     * constructors pass str through Preconditions.checkNotEmpty.
     */
    @Deprecated
    protected StatusException() {
    }

    public StatusException(@NonNull String str) {
        super(Preconditions.checkNotEmpty(str, "Detail message must not be empty"));
    }

    public StatusException(@NonNull String str, Throwable th) {
        super(Preconditions.checkNotEmpty(str, "Detail message must not be empty"), th);
    }
}
