package api.status;

import androidx.annotation.h0;

import com.google.android.gms.common.internal.p;

/**
 * An exception that represents a failed operation.
 */
public class StatusException extends Exception {

    /**
     * The deprecated no-argument constructor leaves the detail message null. Both other
     * constructors pass str through p.a.
     */
    @Deprecated
    protected StatusException() {
    }

    public StatusException(@h0 String str) {
        super(p.a(str, "Detail message must not be empty"));
    }

    public StatusException(@h0 String str, Throwable th) {
        super(p.a(str, "Detail message must not be empty"), th);
    }
}
