/*
 * Detects a stalled main thread. Each loop posts a counter increment to the main thread and sleeps
 * for the timeout. If the counter has not moved, the main thread never ran the post, so the thread
 * interrupts itself and throws ANRException from this thread. An interrupt during the sleep goes
 * to the interruption listener and ends the loop.
 */
package com.ixtenix.unity.exceptions;

import android.os.Debug;

import com.ixtenix.funnetworks.util.Util;

public class ANRWatchDog extends Thread {
	private static final String TAG = ANRWatchDog.class.getName();
	private static final int DEFAULT_ANR_TIMEOUT = 5000;
	private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
		@Override
		public final void onInterrupted(final InterruptedException exception) {
		}
	};

	private InterruptionListener _interruptionListener = DEFAULT_INTERRUPTION_LISTENER;

	private boolean _ignoreDebugger = true;

	/**
	 * Written on the main thread by _ticker and read on this thread, hence volatile.
	 */
	private volatile int _tick = 0;

	private final Runnable _ticker = new Runnable() {
		@Override
		public void run() {
			// Wraps to zero instead of overflowing: MAX_VALUE - 1 becomes MAX_VALUE % MAX_VALUE =
			// 0.
			_tick = (_tick + 1) % Integer.MAX_VALUE;
		}
	};

	private final int _timeoutInterval;

	public ANRWatchDog(int timeoutInterval) {
		_timeoutInterval = timeoutInterval;
	}

	public ANRWatchDog() {
		this(DEFAULT_ANR_TIMEOUT);
	}

	public ANRWatchDog setIgnoreDebugger(final boolean ignoreDebugger) {
		_ignoreDebugger = ignoreDebugger;
		return this;
	}

	@Override
	public void run() {
		setName("O7-ANR-Checker");
		while (!isInterrupted()) {
			final int previousTick = _tick;
			Util.postOnMainThread(_ticker);

			try {
				Thread.sleep(_timeoutInterval);
			} catch (InterruptedException e) {
				_interruptionListener.onInterrupted(e);
				return;
			}

			if (_tick == previousTick) {
				// With the default _ignoreDebugger of true, this check is skipped, so an attached
				// debugger still counts as a stall.
				if (!_ignoreDebugger && Debug.isDebuggerConnected()) {
					// paused in the debugger, not an ANR
				} else {
					this.interrupt();
					throw new ANRException("This is ANR exception.");
				}
			}
		}
	}

	public interface InterruptionListener {
		public void onInterrupted(InterruptedException exception);
	}

}
