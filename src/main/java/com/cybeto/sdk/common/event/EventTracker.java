/*
 * Records SDK analytics events in a local database store and uploads them to the backend in
 * batches. Each public track method maps its arguments onto the positional slots of the private
 * track method. That method drops the event when tracking is disabled or its type is not enabled;
 * otherwise it builds an Event with device and network details and inserts it through a database
 * task. sendPendingEvents later loads the stored events and posts at most batchSize of them, then
 * deletes the posted ones. It sends when enough events have piled up, the send interval has
 * passed, or the caller forces it. The setters must run before tracking, because enabled starts
 * false and the type set starts null. Points keys live in shared preferences, with one file per
 * publisher or advertiser role.
 */
package com.cybeto.sdk.common.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.cybeto.sdk.common.Backend;
import com.cybeto.sdk.common.Database;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.SendSchedule;
import com.cybeto.sdk.common.Configuration.EventType;
import com.cybeto.sdk.common.db.DatabaseTask;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

	/**
	 * Each constant's name, through toString, becomes the event id stored in the Event, so
	 * renaming a constant changes the value the backend receives.
	 */
	public static enum EventName {
		CLIENT_EARN, CLIENT_EARN_FAILED, CLIENT_CLAIM, CLIENT_CLAIM_FAILED, CLIENT_SERVICE_CREATE_FAILED, CLIENT_SERVICE_FAILED, IMPRESSION, IMPRESSION_GW, IMPRESSION_GW_CLOSE, IMPRESSION_GW_BUTTON, IMPRESSION_APP, OPEN, CLICK_URL_FAILED, CLIENT_GMS_FAILED, CLIENT_ADVERTISER_SESSION, CLIENT_PUBLISHER_SESSION, VIDEO_PREQUALIFICATION_WATCHED, VIDEO_PREQUALIFICATION_START, VIDEO_PREQUALIFICATION_FAILED, VIDEO_PREQUALIFICATION_MUTE, VIDEO_PREQUALIFICATION_FULLSCREEN, VIDEO_PREQUALIFICATION_REPLAY, BANNER_NOTIFICATION_ACTION, CLIENT_SERVICE_EARN, REENGAGEMENT_CONNECT_FAILED, CLIENT_SERVICE_NOTIFICATION, REENGAGEMENT_CONNECT_TRY, REENGAGEMENT_CONNECT_SUCCEEDED, REENGAGEMENT_CONNECT_SWITCH, CLIENT_SERVICE_PROC_FAILED, REENGAGEMENT_ENABLED, REENGAGEMENT_DISABLED, REENGAGEMENT_WHITELIST_FILE, VIDEO_PREQUALIFICATION_CLOSED, VIDEO_PREQUALIFICATION_PAUSED, VIDEO_AD_LOAD_REQUESTED, VIDEO_AD_VIEW_COMPLETED, VIDEO_AD_PART_VIEW_COMPLETED
	}

	/**
	 * Starting batch size until setBatchSize runs. It is both the upload cap per send and the
	 * stored-event count that triggers a send before the interval elapses.
	 */
	private final static int DEFAULT_LIMIT = 100;

	/**
	 * Base name of the shared preferences files; "_PUB" or "_ADV" is appended to keep a separate
	 * file for each role.
	 */
	private final static String PREF_PREFIX = "bee7EventPref";
	private final static String POINTS_KEY_PREF = "bee7EventPrefPtKey";

	private final static String TAG = EventTracker.class.getName();

	private final Context context;
	private final Database database;
	private final Backend backend;
	private final boolean rooted;
	private final SendSchedule schedule;
	private final String apiKey;
	/**
	 * appVersion stays null if the package lookup in the constructor fails; sdkVersion is fixed in
	 * the constructor.
	 */
	private String appVersion, sdkVersion;
	/**
	 * Starts false, so nothing is recorded until setEnabled(true) is called.
	 */
	private boolean enabled;
	/**
	 * While this is null, every track call is logged as skipped; only types in this set are
	 * stored.
	 */
	private Set<EventType> enabledEventTypes;
	private int batchSize = DEFAULT_LIMIT;
	/**
	 * Converted to milliseconds in sendPendingEvents. With the default 0, stored events go out on
	 * the next call unless the last send time lies in the future.
	 */
	private int sendIntervalSeconds;
	/**
	 * Sent as a string with every upload, and it picks which points key store the track method
	 * reads; it stays NONE until an id setter runs.
	 */
	private SdkMode mode = SdkMode.NONE;
	private String advertiserId;
	private String publisherId;
	/**
	 * Mirrors whichever of setAdvertiserId or setPublisherId ran last.
	 */
	private String clientId; // adv or pub ID
	private String pointsKey;

	public EventTracker(Context context, Database database, Backend backend, SendSchedule schedule, String apiKey) {
		this.context = context;
		this.database = database;
		this.backend = backend;
		// The root check runs once here and is reused for every event.
		this.rooted = Utils.isRooted();
		this.schedule = schedule;
		this.apiKey = apiKey;

		// getPackageInfo throws for an unknown package; any failure is only logged, leaving
		// appVersion null.
		try {
			this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to get app version" + e.getMessage());
		}
		this.sdkVersion = "2.13.7";
	}

	public void setEventTypes(Set<EventType> eventTypes) {
		this.enabledEventTypes = eventTypes;
	}

	public void setSendInterval(int sendIntervalSeconds) {
		this.sendIntervalSeconds = sendIntervalSeconds;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setPointsKey(String pointsKey) {
		this.pointsKey = pointsKey;
	}

	/**
	 * If both id setters are called, the later call decides mode and clientId, while both ids stay
	 * available to the track methods.
	 */
	public void setAdvertiserId(String advertiserId) {
		this.advertiserId = advertiserId;
		this.mode = SdkMode.ADVERTISER;
		this.clientId = this.advertiserId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
		this.mode = SdkMode.PUBLISHER;
		this.clientId = this.publisherId;
	}

	public void trackClientEarn(Reward reward, long sync) {
		track(EventName.CLIENT_EARN.toString(), EventType.REWARD, reward.getAppId(), advertiserId, 0, reward.getBee7Points(), "", 0, "", sync, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClientEarnFailed(Reward reward, String errorCode, long sync) {
		track(EventName.CLIENT_EARN_FAILED.toString(), EventType.REWARD, reward.getAppId(), advertiserId, 0, reward.getBee7Points(), errorCode, 0, "", sync, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackAdvertiserSession(String appId, long sessionDuration, long currentTimeMillis) {
		track(EventName.CLIENT_ADVERTISER_SESSION.toString(), EventType.ADVERTISER_SESSION, appId, advertiserId, currentTimeMillis, 0, "", sessionDuration, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	/**
	 * The publisher id fills the appId slot and the rewarded app id fills the campaignId slot.
	 * Success travels as the text "true" or "false" in the first tag, and a hidden reward sets
	 * tag2 to 1.
	 */
	public void trackClientClaim(Reward reward, boolean success) {
		track(EventName.CLIENT_CLAIM.toString(), EventType.REWARD, publisherId, reward.getAppId(), 0, reward.getBee7Points(), String.valueOf(success), reward.isHidden() ? 1 : 0, "", reward.getCampaignId(), "", "", -1, -1, -1, -1, "", "");
	}

	/**
	 * The reward may be null here; then the app id slot is empty and the points and campaign id
	 * are 0.
	 */
	public void trackClientClaimFailed(Reward reward, String errorCode) {
		track(EventName.CLIENT_CLAIM_FAILED.toString(), EventType.REWARD, publisherId, reward != null ? reward.getAppId() : "", 0, reward != null ? reward.getBee7Points() : 0, errorCode, 0, "", reward != null ? reward.getCampaignId() : 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackImpression(String appId, long activationLatency, long appOpenCount, String clickId, long imprCount, String offeringExt) {
		track(EventName.IMPRESSION.toString(), EventType.OFFERING, publisherId, appId, appOpenCount, 0, offeringExt, activationLatency, clickId, imprCount, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackImpressionDetailed(String appId, int fraudScore, int isIdLevel, long activationLatency, String clickId, long imprCount, String offeringExt, int videoStartLatency, int advertisingAppVersion, double lat, double lon, String accuracy, String altitude) {
		// Unlike trackImpression, activation latency goes in the app-opens slot and tag2 is 0. The
		// coordinates become strings in tag5 and tag6. The four int slots carry video latency, app
		// version, fraud score and id level instead of -1.
		track(EventName.IMPRESSION.toString(), EventType.OFFERING, publisherId, appId, activationLatency, 0, offeringExt, 0, clickId, imprCount, String.valueOf(lat), String.valueOf(lon), videoStartLatency, advertisingAppVersion, fraudScore, isIdLevel, accuracy, altitude);
	}

	public void trackVideoPrequalificationWatched(String appId, int timeUntilSkippable, long videoDuration, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_WATCHED.toString(), EventType.VIDEO_PREQUALIFICATION, publisherId, appId, videoDuration, 0, "", timeUntilSkippable, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationStart(String appId, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_START.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationFailed(String appId, String clickId, String videoId, boolean isMuted, String errorMsg, long imprCount) {
		// Here clickId sits in the first tag and videoId in the last, the reverse of the other
		// prequalification methods. Mute state is sent as 1 or 0 in the ad type slot.
		track(EventName.VIDEO_PREQUALIFICATION_FAILED.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, isMuted ? 1 : 0, clickId, 0, errorMsg, imprCount, "", "", -1, -1, -1, -1, "", videoId);
	}

	public void trackVideoPrequalificationMute(String appId, boolean isMuted, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_MUTE.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", isMuted ? 1 : 0, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationFullscreen(String appId, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_FULLSCREEN.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationReplay(String appId, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_REPLAY.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationPaused(String appId, String clickId, String videoId, long imprCount, int timeBeforePause) {
		track(EventName.VIDEO_PREQUALIFICATION_PAUSED.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", timeBeforePause, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackVideoPrequalificationClosed(String appId, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_PREQUALIFICATION_CLOSED.toString(), EventType.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, appId, 0, 0, "", 0, videoId, imprCount, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackImpressionGw(String appId, String clickId) {
		track(EventName.IMPRESSION_GW.toString(), EventType.OFFERING_EXTRAS_1, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackImpressionGwClose(String clickId) {
		track(EventName.IMPRESSION_GW_CLOSE.toString(), EventType.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackImpressionGwButton(String clickId) {
		track(EventName.IMPRESSION_GW_BUTTON.toString(), EventType.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackImpressionApp() {
		track(EventName.IMPRESSION_APP.toString(), EventType.OFFERING_EXTRAS_2, publisherId, advertiserId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackOpen(String appId, String clickId) {
		track(EventName.OPEN.toString(), EventType.OFFERING_EXTRAS_2, publisherId, appId, 0, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackOpenFirst(String appId, String clickId) {
		// Differs from trackOpen only by passing 1 instead of 0 in the app-opens slot, which is
		// what marks a first open.
		track(EventName.OPEN.toString(), EventType.OFFERING_EXTRAS_2, publisherId, appId, 1, 0, "", 0, "", 0, "", "", -1, -1, -1, -1, "", clickId);
	}

	public void trackClientServiceCreateFailed(String errorCode) {
		track(EventName.CLIENT_SERVICE_CREATE_FAILED.toString(), EventType.CLIENT_SERVICE, publisherId, "", 0, 0, errorCode, 0, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClientServiceFailed(String errorCode) {
		track(EventName.CLIENT_SERVICE_FAILED.toString(), EventType.CLIENT_SERVICE, publisherId, "", 0, 0, errorCode, 0, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClickUrlFailed(String appId, String clickId, long sync, String errorCode, int httpStatusCode, String httpSessionId, String httpLocationHeader, String tracking) {
		// The HTTP status code rides in the ad type slot, so it is stored as its decimal string.
		track(EventName.CLICK_URL_FAILED.toString(), EventType.CLICK_URL, publisherId, appId, 0, httpStatusCode, errorCode, 0, clickId, sync, httpSessionId, httpLocationHeader, -1, -1, -1, -1, "", tracking);
	}

	public void trackPublisherSession(long sessionDuration, long currentTimeMillis, int openCount) {
		// The open count is sent as text in the first tag, and the session duration goes in tag2.
		track(EventName.CLIENT_PUBLISHER_SESSION.toString(), EventType.PUBLISHER_SESSION, publisherId, "", currentTimeMillis, 0, String.valueOf(openCount), sessionDuration, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackAdvertiserSessionAsPublisher(String appId, long sessionDuration, long currentTimeMillis) {
		track(EventName.CLIENT_ADVERTISER_SESSION.toString(), EventType.PUBLISHER_SESSION, publisherId, appId, currentTimeMillis, 0, "", sessionDuration, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackBannerNotificationAction(int type, int action, int indexDisplayed) {
		track(EventName.BANNER_NOTIFICATION_ACTION.toString(), EventType.BANNER_NOTIFICATION, publisherId, "", 0, type, String.valueOf(action), indexDisplayed, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackVideoAdLoadRequested(String clickId) {
		// Video ad unit events fill the four int slots with 0 rather than the -1 used by the other
		// event types.
		track(EventName.VIDEO_AD_LOAD_REQUESTED.toString(), EventType.VIDEO_AD_UNIT, publisherId, "", 0, 0, "", 0, "", 0, "", "", 0, 0, 0, 0, "", clickId);
	}

	public void trackVideoAdViewCompleted(String appId, String clickId, String videoId, long imprCount) {
		track(EventName.VIDEO_AD_VIEW_COMPLETED.toString(), EventType.VIDEO_AD_UNIT, publisherId, appId, 0, 0, "", 0, videoId, imprCount, "", "", 0, 0, 0, 0, "", clickId);
	}

	public void trackVideoAdPartViewCompleted(String appId, String clickId, int completionPercentage, String videoId, long imprCount) {
		track(EventName.VIDEO_AD_PART_VIEW_COMPLETED.toString(), EventType.VIDEO_AD_UNIT, publisherId, appId, 0, completionPercentage, "", 0, videoId, imprCount, "", "", 0, 0, 0, 0, "", clickId);
	}

	/**
	 * Shared entry point for all track methods. Its parameter order differs from the Event
	 * constructor, so the arguments are rearranged below; for example, tag5 and tag11 follow
	 * campaignId, while tag comes after adType.
	 */
	private void track(String eventId, EventType eventType, String appId, String campaignId, long nrAppOpens, int adType, String tag, long tag2, String tag3, long tag4, String tag5, String tag6, int tag7, int tag8, int tag9, int tag10, String tag11, String tag12) {
		if (enabled) {
			if (enabledEventTypes != null && enabledEventTypes.contains(eventType)) {
				// Network state code: 0 when offline, 1 when online on a non-broadband network, 2
				// on broadband.
				int wifiM = Utils.isOnline(context) ? (Utils.isBroadbandNetwork(context) ? 2 : 1) : 0;
				// Any exception from building or inserting the event is only logged, so a failed
				// event is lost and the caller is not told.
				try {
					// The points key comes from the publisher store unless mode is ADVERTISER, and
					// NONE also reads the publisher store. It is looked up by the campaign id.
					Event ev = new Event(wifiM, rooted, System.currentTimeMillis(), eventType.toString(), eventId, backend.getUserId(), apiKey, appId, campaignId, tag5, tag11, pointsKey, clientId, appVersion, sdkVersion, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(adType), tag, tag2, nrAppOpens, tag6, tag3, tag4, tag7, tag8, tag9, tag10, tag12, loadPointsKeyForMode(context, !(mode == SdkMode.ADVERTISER), campaignId));

					addEvent(ev);
				} catch (Exception e) {
					Logger.debug(TAG, "Failed to add event: " + e.getMessage());
				}
			} else {
				Logger.debug(TAG, "Skipping non active event: " + eventType + ", " + eventId);
			}
		}
	}

	private void addEvent(final Event event) {
		// The insert runs as a database task and its result is discarded.
		this.database.runTask(new DatabaseTask<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				database.getEventStore().insertEvent(db, event);
				return null;
			}
		});

		Logger.debug(TAG, "Added event {0}", event);
	}

	/**
	 * Returns true only when a send succeeded and more events were stored than the batch held, so
	 * a caller can loop until it gets false. force skips both the batch-size check and the
	 * interval check.
	 */
	public boolean sendPendingEvents(final boolean force) {
		boolean result = false;
		// Loads every stored event, not just one batch; a null result means nothing is sent.
		final List<Event> events = this.database.runTask(new DatabaseTask<List<Event>>() {
			@Override
			public List<Event> execute(SQLiteDatabase db) {
				return database.getEventStore().loadEvents(db);
			}
		});
		if (events == null) {
			result = false;
		} else {
			// Milliseconds that must pass after the last successful send before a partial batch
			// goes out; a dev backend shortens this to one minute.
			int dSinceLastSent = sendIntervalSeconds * 1000;
			if (Utils.isDevBackendEnabled(context))
				dSinceLastSent = 60000;
			long lastSent = this.schedule.getLastEventsSentTime();

			// Example: batchSize 100, interval 300 s, last send at 1,000,000 ms, now 1,200,000 ms
			// and 40 events. Since 1,300,000 is later than now and force is false, nothing is
			// sent. With 100 events, or once now reaches 1,300,000, the batch goes out.
			if (events.size() < batchSize && lastSent + dSinceLastSent > System.currentTimeMillis() && !force) {
				result = false;
			} else {
				result = sendEvents(events);
			}
		}

		return result;
	}

	/**
	 * send events and remove from internal storage
	 * 
	 * @param events
	 *            all new events in db
	 * @return whether more events were pending than were sent in this batch
	 */
	private boolean sendEvents(List<Event> events) {
		Logger.debug(TAG, "Sending events to backend...");
		// full list, compared with the sent portion below
		final List<Event> unchanged_events = events;
		boolean result;
		if (events.size() == 0) {
			Logger.debug(TAG, "Not sending events; no new events");
			result = false;
		} else {
			// Example: 250 stored events with batchSize 100 post the first 100, and the method
			// reports true because 250 > 100.
			if (events.size() > batchSize) {
				// send only a portion of events of size <= batchSize
				events = events.subList(0, batchSize);
			}
			if (Logger.isDebugLevel()) {
				Logger.debug(TAG, "* Got {0} new events", events.size());
				for (Event event : events)
					Logger.debug(TAG, "* {0}", event);
			}

			try {
				// Deletion and the last-sent time update happen only after this post returns
				// without an exception. On failure the events stay stored and are retried on a
				// later call.
				this.backend.postEvents(events, this.apiKey, this.mode.toString(), false, Utils.getStoreId(this.context));

				// delete sent events
				final List<Event> relevantSentEvents = events;
				// Deleting the sent events and stamping the send time happen in one database task
				// once the post has succeeded.
				boolean eventsRemain = this.database.runTask(new DatabaseTask<Boolean>() {
					@Override
					public Boolean execute(SQLiteDatabase db) {
						database.getEventStore().deleteEvents(db, relevantSentEvents);
						// This time feeds the interval check in sendPendingEvents.
						schedule.setLastEventsSentTime(System.currentTimeMillis());
						return unchanged_events.size() > relevantSentEvents.size();
					}
				});
				Logger.debug(TAG, "* New events deleted");
				Logger.debug(TAG, "Events sent successfully");
				result = eventsRemain;
			} catch (Exception e) {
				Logger.warn(TAG, e, "Did not send events to backend");
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores the value as given, with null saved as empty text, and commit writes synchronously.
	 * The loader expects this text to be a JSON object keyed by campaign id.
	 */
	public static void savePointsKey(Context context, String pointsKey, boolean publisher) {
		context.getSharedPreferences(PREF_PREFIX + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode()).edit().putString(POINTS_KEY_PREF, pointsKey == null ? "" : pointsKey).commit();
	}

	/**
	 * Always reads the publisher store.
	 */
	public static String loadPointsKey(Context context, String campaignId) {
		return loadPointsKeyForMode(context, true, campaignId);
	}

	public static String loadPointsKeyForMode(Context context, boolean publisher, String campaignId) {
		// Reads the same file and key that savePointsKey writes; a missing entry reads as empty
		// text.
		String saved = context.getSharedPreferences(PREF_PREFIX + (publisher ? "_PUB" : "_ADV"), Utils.getMultiProcessPrefMode()).getString(POINTS_KEY_PREF, "");
		if (Utils.hasText(saved)) {
			try {
				// Example: with stored {"42":"abc"} and campaign id "42", this returns "abc". A
				// missing id gives empty text, and text that is not a JSON object falls through to
				// the empty result below.
				return new JSONObject(saved).optString(campaignId, "");
			} catch (JSONException e) {
			}
		}

		return "";
	}

	/**
	 * The constant name is sent as the mode string with each upload; NONE is the default until an
	 * id setter runs.
	 */
	public static enum SdkMode {
		NONE, ADVERTISER, PUBLISHER
	}

}
