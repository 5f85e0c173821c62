/*
 * Captures microphone audio for Unity as normalized float chunks held in a small circular queue.
 * The constructor picks a sample rate and buffer sizes, and acquireMicrophone starts a background
 * read thread on the UI thread. That thread repeatedly reads a tenth of a second of 16-bit
 * samples, converts them to floats and pushes them into the queue, while Unity drains it oldest
 * first through getData. pause and resume toggle a flag under pauseLock that parks or wakes the
 * read thread. Lifecycle events -2 and -1 release the microphone and block or allow reacquiring
 * it.
 */
package com.ixtenix.unity.audio.recording;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.O7Permission;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;

public class UnityAudioManager implements EventListener {

	private UnityHelper activity;
	private AudioRecord ar;
	private int sRate;
	private int arBufferSize;
	private boolean activityPaused;
	private volatile boolean micAcquired;
	private short[] buffer;
	private int readBufferSize;
	private AudioManager audioManager;
	private Thread readThread;
	private volatile boolean paused;
	private Object pauseLock = new Object();
	private static final ExecutorService pauseExecutor = Executors.newSingleThreadExecutor();
	private CircBuffer<float[]> buffers;

	private static final int FPS = 10;

	public UnityAudioManager(final UnityHelper activity) {
		this.activity = activity;

		// arBufferSize is still 0 here, so this sizing always runs: 16000 Hz is tried first and
		// 8000 Hz only if the minimum-size query for 16000 returns a negative error code.
		if (arBufferSize == 0) {
			int[] rate = { 16000, 8000 };
			int rateIndex = 0;
			int min = -2;
			while (min < 0 && rateIndex < rate.length) {
				sRate = rate[rateIndex];
				min = AudioRecord.getMinBufferSize(sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				rateIndex++;
			}
			// one second of 16-bit mono samples
			int rawBufLen = sRate * 10 * 2 / 10;
			// The record buffer becomes a multiple of the minimum size that exceeds one second,
			// e.g. 16000 Hz with min 1280 gives rawBufLen 32000 and 1280 * (25 + 1) = 33280 bytes.
			if (min > rawBufLen) {
				arBufferSize = min;
			} else {
				arBufferSize = min * (rawBufLen / min + 1);
			}
		}

		// Each read takes sRate / 10 samples, e.g. 1600 samples or 0.1 s at 16000 Hz.
		readBufferSize = sRate / FPS;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		buffer = new short[readBufferSize];
		// Five seconds of chunks, e.g. 16000 * 5 / 1600 = 50 slots; once full, push drops the
		// oldest chunk.
		int len = sRate * 5 /* 5sec */ / readBufferSize;
		buffers = new CircBuffer<float[]>(float[].class, len);

		EventBus.getInstance().addListener(-2, this);
		EventBus.getInstance().addListener(-1, this);

	}

	public float getDeviceVolume() {
		return (float) (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				/ (float) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

	}

	public int getMicrophoneSampleRate() {
		return sRate;
	}

	@UnityCallback
	public void acquireMicrophone() {
		UnityHelper.runOnUiThreadCustom(new Runnable() {
			@Override
			public void run() {
				// Reacquiring is refused between a -2 and a -1 event, or when the microphone
				// permission check fails.
				if (activity != null && !activityPaused) {
					if (activity.checkPermission(O7Permission.Microphone.getUnityPermission())) {
						startReadThread();
					}
				}
			}
		});
	}

	private void startReadThread() {
		// A live thread means capture is already running; a finished one is joined, which returns
		// at once, before being replaced.
		if (readThread != null) {
			if (readThread.isAlive()) {
				return;
			} else {
				readThread.interrupt();
				try {
					readThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int cnt = 0;
				// Up to 30 attempts 100 ms apart (about three seconds) to get an initialized
				// recorder; an IllegalArgumentException ends the thread without acquiring.
				while (cnt < 30) {
					try {
						ar = new AudioRecord(AudioSource.MIC, sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT, arBufferSize);
					} catch (IllegalArgumentException e) {
						return;
					}
					if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
						ar.startRecording();
						micAcquired = true;
						break;
					}
					ar.release();
					ar = null;
					try {
						Thread.sleep(100);
						cnt++;
					} catch (InterruptedException e) {
						break;
					}
				}

				while (micAcquired) {
					int length = 0;
					if (ar != null) {
						length = ar.read(buffer, 0, buffer.length);
						if (length > 0) {
							float[] chunk = new float[length];
							for (int i = 0; i < length; i++) {
								// Dividing by 32767 maps samples to about -1..1, and each chunk is
								// a new array, so chunks already handed to Unity are never
								// overwritten.
								chunk[i] = (float) buffer[i] / (float) Short.MAX_VALUE;
							}
							buffers.push(chunk);
						}
					}
					// Thread.interrupted also clears the flag; this is how releaseMicrophone stops
					// the loop, and a read returning nothing sleeps 100 ms instead of spinning.
					if (Thread.interrupted()) {
						break;
					} else if (length <= 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}

					synchronized (pauseLock) {
						// While paused, the thread blocks here until resume notifies it; an
						// interrupt during the wait clears paused and ends capture.
						if (paused) {
							try {
								pauseLock.wait();
							} catch (InterruptedException e) {
								paused = false;
								break;
							}
						}
					}

				}

				// The loop ends only by break with micAcquired still true, so the recorder is
				// stopped and released here and the flag reset.
				if (micAcquired) {
					try {
						if (ar != null) {
							ar.stop();
							ar.release();
						}
					} catch (Exception e) {
						if (ar != null) {
							ar.release();
						}
					} finally {
						ar = null;
						micAcquired = false;
					}
				}
			}
		});
		readThread.setName("MTTAudioReadThread");
		readThread.start();
	}

	private void releaseMicrophone() {
		synchronized (pauseLock) {
			if (readThread != null) {
				readThread.interrupt();
			}
		}
	}

	@UnityCallback
	public void pause() {

		// The Thread objects serve only as Runnables on the single-thread executor, so pause and
		// resume requests take effect in the order they were made.
		Thread pauseThread = new Thread() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					paused = true;
				}
			}
		};
		pauseExecutor.execute(pauseThread);

	}

	@UnityCallback
	public void resume() {

		Thread resumeThread = new Thread() {
			@Override
			public void run() {
				synchronized (pauseLock) {
					paused = false;
					pauseLock.notify();
				}
			}
		};
		pauseExecutor.execute(resumeThread);

	}

	/**
	 * Returns the oldest queued chunk, or an empty array when nothing is queued, so Unity never
	 * gets null.
	 */
	public float[] getData() {
		float[] fData = buffers.pop();

		if (fData == null) {
			fData = new float[0];
		}

		return fData;
	}

	public boolean isMicrophoneAcquired() {
		return micAcquired;
	}

	/**
	 * Drops all queued chunks and reports whether capture is still active.
	 */
	public boolean resetBuffer() {
		buffers.clear();
		return micAcquired;
	}

	@Override
	public void onEvent(int actionType, Object data) {
		switch (actionType) {
		case -2: {
			releaseMicrophone();
			activityPaused = true;
			break;
		}
		case -1: {
			activityPaused = false;
			break;
		}
		default:
			// Only -1 and -2 are registered, so any other action type is rejected.
			throw new IllegalStateException("Unhandeled event in AudioManager: " + actionType);
		}
	}

}
