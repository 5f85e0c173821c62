package com.ixtenix.funnetworks.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted work, such as report requests, one after another on a single background thread.
 */
public class QueueDispatcher {
	private static QueueDispatcher instance;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized QueueDispatcher getInstance() {
		if (instance == null) {
			instance = new QueueDispatcher();
		}
		return instance;
	}

	public void post(Runnable r) {
		executor.execute(r);
	}
}
