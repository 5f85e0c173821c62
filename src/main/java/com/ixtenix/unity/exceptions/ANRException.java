package com.ixtenix.unity.exceptions;

import android.os.Looper;

/**
 * Thrown by the {@link ANRWatchDog} when the main thread stops answering. Its cause is an
 * ANRException that carries the main thread's stack at that moment, which is how the
 * {@link TopExceptionHandler} tells an ANR from an ordinary crash.
 */
public class ANRException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ANRException(String message) {
        super(message, new ANRException(Looper.getMainLooper().getThread()));
    }

    private ANRException(Thread mainThread) {
        super(mainThread.getName() + " thread not responding");
        setStackTrace(mainThread.getStackTrace());
    }
}
