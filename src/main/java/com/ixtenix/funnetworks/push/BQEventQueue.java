/*
 * Holds analytics events in a private preferences file until they can be handed to a
 * BigQueryTracker. logEvent stores each event's data string under its own key. logEventsFromQueue
 * reads every stored entry, rebuilds the events, removes all of the keys in one committed edit,
 * and then asks the tracker to send.
 */
package com.ixtenix.funnetworks.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;

import java.util.Map;

public class BQEventQueue {

	private static final String PREF_BQ_EVENT_QUEUE = "bqEventQueue";
	
	
	public static synchronized void logEvent(Context context, BigQueryEvent bigQueryEvent) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_BQ_EVENT_QUEUE, Context.MODE_PRIVATE);
		// Each event is stored under the prefix plus the current millisecond; if that key is
		// already taken, the number is advanced until a free key is found.
		long keyTime = System.currentTimeMillis();
		while (prefs.contains(PREF_BQ_EVENT_QUEUE + keyTime)) {
			keyTime++;
		}
		// commit() writes synchronously, so the new key exists before the class lock is released
		// and the next contains() check sees it.
		prefs.edit().putString(PREF_BQ_EVENT_QUEUE + keyTime, bigQueryEvent.data).commit();
	}
	
	public static void logEventsFromQueue(Context context, BigQueryTracker bqTracker) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_BQ_EVENT_QUEUE, Context.MODE_PRIVATE);
		Map<String, ?> events = prefs.getAll();
		if (events == null || events.size() == 0) {
			return;
		}
		
		SharedPreferences.Editor ed = prefs.edit();
		for (String evName : events.keySet()) {
			String eventData = prefs.getString(evName, null);
			if (eventData != null) {
				bqTracker.addEvent(new BigQueryEvent(eventData));
			}
			// Each key is removed even when it held no string, so one drain empties the whole
			// file.
			ed.remove(evName);
		}
		ed.commit();
		
		bqTracker.trySendEvents();
	}
}
