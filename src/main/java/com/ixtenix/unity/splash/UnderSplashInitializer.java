/*
 * Runs a list of initialization steps one at a time on the main thread, posting each step's
 * runnable to a main-looper Handler. Each runnable runs its step and then posts the next one. Bus
 * events for pause, resume and reset steer the chain. A step that fires while paused is put back
 * at the head and waits for the next startOrResumeInitialization. Reset cancels everything posted
 * and forgets the list.
 */
package com.ixtenix.unity.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.util.List;

import junit.framework.Assert;

public class UnderSplashInitializer implements EventListener {

	private int UNDER_SPLASH_TEST_DELAYS = 0;

	/**
	 * Steps not yet posted, shared with every step's runnable; a step is removed from the head
	 * just before it is posted.
	 */
	private List<InitializationStep> initSteps;

	/**
	 * Set when a step is posted; cleared only when a paused step is requeued or on event -6, so
	 * calls during a running chain do nothing.
	 */
	private boolean initRunning = false;

	private boolean activityPaused;

	private Handler handler;

	public UnderSplashInitializer() {
		handler = new Handler(Looper.getMainLooper());

		// Any other id reaching onEvent throws.
		EventBus.getInstance().addListener(-6, this);
		EventBus.getInstance().addListener(-2, this);
		EventBus.getInstance().addListener(-1, this);
	}

	public void startOrResumeInitialization(List<InitializationStep> initSteps) {
		if (!initRunning) {
			// The list from the first call is kept and mutated; later arguments are ignored until
			// event -6 drops it.
			if (this.initSteps == null) {
				this.initSteps = initSteps;

				// init step indices
				int initStepIndex = 1;
				// Only steps with index 0 are numbered, e.g. indices 0, 5, 0 become 1, 5, 2.
				for (InitializationStep initStep : initSteps) {
					if (initStep.index == 0) {
						initStep.index = initStepIndex;
						initStepIndex++;
					}
				}
			}
			// Calling again after every step has been posted fails here.
			Assert.assertTrue("initSteps already done " + this.initSteps.size(), 
					this.initSteps.size() != 0);
			
			Runnable r = this.initSteps.remove(0).runnable;
			
			initRunning = true;

			handler.postDelayed(r, UNDER_SPLASH_TEST_DELAYS);
		}

	}

	@Override
	public void onEvent(int id, Object extra) {
		switch (id) {
		case -2:
			// activity paused
			activityPaused = true;
			break;
		case -1:
			// activity resumed
			activityPaused = false;
			break;
		case -6:
			// drop all pending steps and their activities, the one already posted too
			handler.removeCallbacksAndMessages(null);
			if (initSteps != null) {
				for (InitializationStep initStep : initSteps) {
					initStep.activity = null;
				}
				initSteps = null;
			}
			initRunning = false;
			break;
		default:
			throw new IllegalStateException("Unhandeled action in UnderSplash initializer: " + id);
		}
	}

	public abstract class InitializationStep {

		private Activity activity;
		protected int index;
		protected Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// A null activity means event -6 cleared it, so the step does nothing and the
				// chain stops.
				if (activity != null) {
					if (activityPaused) {
						// put the step back; it runs on the next start or resume
						initSteps.add(0, InitializationStep.this);
						initRunning = false;
					} else {
						doInitializationStep();
						if (initSteps.size() != 0) {
							handler.postDelayed(initSteps.remove(0).runnable, UNDER_SPLASH_TEST_DELAYS);
						}
					}
				}

			}

		};

		public InitializationStep(Activity a) {
			activity = a;
		}

		public abstract void doInitializationStep();

	}

}
