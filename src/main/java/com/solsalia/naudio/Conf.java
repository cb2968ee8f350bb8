/*
 * Holds one process-wide native recorder object backed by the xrecorder library, which is loaded
 * on Android 5.0 and later. getInstance lazily creates the instance under a lock and runs the
 * native init, and destroyInstance or the finalizer releases it through destroy. setXRecorder is
 * the static entry that passes an AudioRecord with its sampling rate and channel count to phase1,
 * while setPhase and phase2 are further native calls.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Build;

@SuppressWarnings("JniMissingFunction")
public class Conf {
    private static final String TAG = "Conf";

    private  int sdkLevel;
    protected long systemCtx;

    static {
        // If loading fails the error is only printed, and later native calls then throw
        // UnsatisfiedLinkError.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                System.loadLibrary("xrecorder");
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    private Conf() {
        sdkLevel = Build.VERSION.SDK_INT;
        systemCtx = 0;
    }

    private static Conf instance = null;
    private static final Object lock = new Object();


    public static void destroyInstance() {
        synchronized (lock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if ( instance != null ) {
                        instance.destroy();
                        instance = null;
                    }
                } catch (Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static Conf getInstance() {
        synchronized (lock) {
            // Below Android 5.0 the instance is made without init. On 5.0 and later a false init
            // drops it, so this returns null and the next call tries again.
            if (instance == null) {
                instance = new Conf();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !instance.init()) {
                    instance = null;
                }
            }
            return instance;
        }
    }


///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////	STATIC METHODS	///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unused")
    public static void setXRecorder(Context ctx, AudioRecord ar, int samplingRate,
                                    int numOfChannels) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // A null from getInstance raises a NullPointerException here, which the catch also
                // absorbs.
                Conf.getInstance().phase1(ctx, ar, samplingRate, numOfChannels);
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes sure native resources are released.
     */
    @Override
    protected void finalize() throws Throwable {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) destroy();
        super.finalize();
    }

    /**
     * Initializes the native side; returns false on failure.
     */
    private native boolean init();

    /**
     * Called to release resources.
     */
    public native void destroy();

    public native void setPhase(int phase);

    public native boolean phase1(Context ctx, AudioRecord ar, int samplingRate, int numOfChannels);

    public native void phase2();
}
