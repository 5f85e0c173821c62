/*
 * Connects Unity game calls to the VK Android SDK for login, logout, the cached profile, a friend
 * list and a group subscribe, and reports each outcome back through UnityHelper.unitySendMessageVK
 * messages. The constructor builds an access-token tracker and registers on the EventBus. Event -5
 * starts tracking and initialises the SDK, event -9 passes activity results to it, and event -6
 * stops tracking. When the tracker gets a non-null token, it saves the token and requests the uid,
 * first_name, last_name and photo_200 fields. It then caches the profile in private
 * SharedPreferences and sends LoginCompleted. A null token or a failed request clears the profile
 * and sends LoginFailed, while init() restores the cached profile from a saved token without a new
 * login.
 */
package com.ixtenix.unity.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityCallback;
import com.ixtenix.unity.UnityHelper;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUserFull;
import com.vk.sdk.api.model.VKList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte implements EventListener, SocialInterface {
    
    /**
     * Private preferences file holding the cached profile; the token itself is saved through the
     * SDK under TOKEN_KEY.
     */
    private static final String SHARED_PREFERENCES = "VK_SHARED_PREFS_01";
    
    private static final String TAG = "VKontakte";
    private static final String TOKEN_KEY = "VK_ACCESS_TOKEN";    

    /**
     * Keys inside SHARED_PREFERENCES: saveUserId writes all four and getSavedUserId reads them, so
     * renaming one leaves earlier cached values unread.
     */
    private static final String USER_ID = "user_id";
    private static final String USER_FIRST_NAME = "user_first_name";
    private static final String USER_LAST_NAME = "user_last_name";
    private static final String USER_PHOTO = "user_photo";

    /**
     * These names are both sent as the requested fields and used to read the raw JSON replies.
     */
    private static final String FIELD_PHOTO_200 = "photo_200";
    private static final String FIELD_FIRST_NAME = "first_name";
	private static final String FIELD_LAST_NAME = "last_name";
	private static final String FIELD_RESPONSE = "response";
	private static final String FIELD_UID = "uid";
    
    /**
     * Permissions requested by logIn() through VKSdk.login.
     */
    private static final String[] SCOPE = new String[]{"friends", "groups"};
    private static final String CURRENT_VERSION = "1.6.2";

	/**
	 * Profile cache: "" before any login, null after logOut or a failed login, so every reader
	 * must handle both.
	 */
	private volatile String userId = "";
	private volatile String first_name = "";
	private volatile String last_name = "";
	private volatile String photo = "";
	/**
	 * Volatile, like the profile fields, since it is written from SDK callbacks and read from Unity
	 * calls.
	 */
	private volatile boolean loggedIn;
	
	private Activity activity;
	private VKAccessTokenTracker vkAccessTokenTracker;
	/**
	 * Parsed with Integer.parseInt on event -5; a non-numeric value throws NumberFormatException
	 * there.
	 */
	private String app_id;
	/**
	 * Sent as the group_id parameter by subscribe().
	 */
	private String group_id;

    public Vkontakte(Activity activity, String app_id, String group_id) {
    	this.activity = activity;
    	this.app_id = app_id;
    	this.group_id = group_id;
    	vkAccessTokenTracker =  new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken,
                    final VKAccessToken newToken) { 
            	 	new StringBuilder("VK access token:\noldToken: ").append(oldToken).append("\nnewToken: ").append(newToken);
    	            if (newToken == null) {
    	                vkLoginFailed();
    	            } else {
    	                // The token is stored before the profile request, so it stays saved even
    	                // if that request later fails.
    	                newToken.saveTokenToSharedPreferences(Vkontakte.this.activity, TOKEN_KEY);
    	                VKRequest request = VKApi.a().a(VKParameters.a("fields", FIELD_UID + "," + FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_PHOTO_200));
    	                request.executeWithListener(new VKRequest.VKRequestListener() {
    	                	@Override
    	                	public void onComplete(VKResponse response) {
    	                		new StringBuilder("onVKAccessTokenChanged(): response = ").append(response.c);
    	                		
    	    	                VKApiUserFull user = (VKApiUserFull) ((VKList) response.d).a(0);

    	                		try {
    	                			// The id is taken from the raw JSON at response[0].uid, e.g.
    	                			// 12345 becomes "12345"; if the key is missing, login fails
    	                			// and nothing is cached.
    	                			userId = "" + response.b.getJSONArray(FIELD_RESPONSE).getJSONObject(0).getInt(FIELD_UID);
    	                		} catch (JSONException e) {
    	                			e.getMessage();
    	                			vkLoginFailed();
    	    	                    return;
    	                		}
    	                        
    	                        first_name = user.a;
    	                        last_name = user.b_4;
    	                        photo = user.g;

                                // saveUserId asserts it runs on the UI thread, so this listener
                                // must be delivered there or the assertion throws.
                                saveUserId();
    	                        
    	    	                vkLoginCompleted();
        	            	}

    	                	@Override
    	                	public void onError(VKError error) {
    	                		new StringBuilder("onVKAccessTokenChanged(): ").append(error.toString());
    	                		vkLoginFailed();
    	                	}
    	                });
    	            }
            }
        }; 
        // Event -9 carries an ActivityResult, -5 triggers SDK setup and -6 ends the tracking and the
        // listening; -1 is registered but falls to the default branch in onEvent.
        EventBus.getInstance().addListener(-9, this);
        EventBus.getInstance().addListener(-6, this);
        EventBus.getInstance().addListener(-1, this);
        EventBus.getInstance().addListener(-5, this);
    }

    @Override
    public void onEvent(int type, Object data) {
        switch (type) {
        case -9:
            ActivityResult actData = (ActivityResult) data;
            // Only the token is saved on success; no LoginCompleted is sent from this callback.
            VKSdk.a(actData.requestCode, actData.resultCode, actData.data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    res.saveTokenToSharedPreferences(activity, TOKEN_KEY);
                }
                @Override
                public void onError(VKError error) {
                	if (error != null) {
                		new StringBuilder("VKSdk.onActivityResult: error = ").append(error.e).append("\nReason: ").append(error.f);
                	}
                    // A null error still reports the login as failed.
                    vkLoginFailed();
                }
            });
            break;
        case -5:        	    
            activity.getResources().getInteger(R.integer.com_vk_sdk_AppId);
            // The tracker starts first; the SDK then gets the numeric app id and CURRENT_VERSION.
            vkAccessTokenTracker.startTracking();
            VKSdk.a(activity, Integer.parseInt(app_id), CURRENT_VERSION);
            break;
        case -6:
            // gone with its activity: the next activity's instance answers from now on
            vkAccessTokenTracker.stopTracking();
            EventBus.getInstance().removeListener(this);
            break;
        default:
            break;
        }

    }

    /**
     * Posted to the UI thread because getSavedUserId asserts it. OnInitCompleted is sent whether
     * or not a session was restored.
     */
    @Override
    @UnityCallback
    public void init() {
    	UnityHelper.runOnUiThreadCustom(new Runnable() {

			@Override
			public void run() {
				VKAccessToken newToken = VKAccessToken.a(activity, TOKEN_KEY);
		        if (newToken != null) {
		            // Only when a() is false is the session restored from the cached profile.
		            // Otherwise loggedIn keeps whatever value it had.
		            if (!newToken.a()) {                     
		                loggedIn = true;
		            	getSavedUserId();
		            }
		        }
		        
		        onVkInitCompleted();
			}
    	});
    }
    
    private void onVkInitCompleted() {
    	UnityHelper.unitySendMessageVK("OnInitCompleted", "");
    }
    
	private void vkLoginCompleted() {
		loggedIn = true;
		UnityHelper.unitySendMessageVK("LoginCompleted", "");
	}
	
	private void vkLoginFailed() {
        loggedIn = false;
        userId = null;
        first_name = null;
        last_name = null;
        photo = null;
		UnityHelper.unitySendMessageVK("LoginFailed", "");
	}	    
	
	/**
	 * Keys that were never written come back as "", which isLoggedIn treats as not logged in.
	 */
	private void getSavedUserId() {
        Assert.assertTrue(Util.isOnUiThread());
        
        SharedPreferences prefs = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        userId = prefs.getString(USER_ID, "");
        first_name = prefs.getString(USER_FIRST_NAME, "");
        last_name = prefs.getString(USER_LAST_NAME, "");
        photo = prefs.getString(USER_PHOTO, "");
	}
	
    /**
     * commit() writes synchronously on the calling UI thread.
     */
    private void saveUserId() {
        Assert.assertTrue(Util.isOnUiThread());
        
        activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(USER_ID, userId)
                .putString(USER_FIRST_NAME, first_name)
                .putString(USER_LAST_NAME, last_name)
                .putString(USER_PHOTO, photo)
                .commit();    	        
    }

    @Override
    @UnityCallback
    public boolean isLoggedIn() {
        // A restored session with an empty cached id still returns false, e.g. loggedIn true and
        // userId "".
        return loggedIn && userId != null && !userId.isEmpty();
    }

    @Override
    @UnityCallback
    public void logIn() {
    	// If already logged in, LoginCompleted is re-sent without contacting the SDK. Otherwise
    	// the login result arrives later as event -9.
    	UnityHelper.runOnUiThreadCustom(new Runnable() {

			@Override
			public void run() {            
		        if (Vkontakte.this.isLoggedIn()) {
		        	vkLoginCompleted();
		        } else {
		            VKSdk.login(activity, SCOPE);
		        } 
			}
    	});
    }

    @Override
    @UnityCallback
    public void logOut() {
    	// Fields are cleared at once on the calling thread, while the SDK logout and token removal
    	// run later on the UI thread; no Unity message is sent.
    	loggedIn = false;
        userId = null;
        first_name = null;
        last_name = null;
        photo = null;
    	UnityHelper.runOnUiThreadCustom(new Runnable() {

			@Override
			public void run() {            
        		VKSdk.logout();
                VKAccessToken.removeTokenAtKey(activity, TOKEN_KEY);
			}
    	});
    }

    @Override
    @UnityCallback
    public String getUser() {
    	// org.json's put with a null value removes the key, so after logout or a failed login the
    	// JSON lacks those keys and holds only middle_name "".
    	JSONObject ret = new JSONObject();
				
		try {
			ret.put("first_name", first_name);
			ret.put("last_name", last_name);
			ret.put("middle_name", "");
			ret.put("id", userId);
			ret.put("img_url", photo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return ret.toString();
    }

    @Override
    @UnityCallback
    public void getAppUsingFriends() {
        // Asks for the same four fields as login and builds one JSON object per entry of the raw
        // "response" array, using the keys of getUser().
        VKRequest request = VKApi.b().a(VKParameters.a("fields", FIELD_UID + "," + FIELD_FIRST_NAME + "," + FIELD_LAST_NAME + "," + FIELD_PHOTO_200));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                	new StringBuilder("JSON Response:\n").append(response.b.toString());
                		
					// Every entry must have all four fields. One missing field throws and turns
					// the whole list into FriendsUsingAppListFailed.
					JSONArray array = response.b.getJSONArray(FIELD_RESPONSE);
					JSONArray resultJson = new JSONArray();

					for(int i = 0; i < array.length(); i++) {
	                    JSONObject friendJson = array.getJSONObject(i);
	                    
	                    String first_name = friendJson.getString(FIELD_FIRST_NAME);
	                    String last_name = friendJson.getString(FIELD_LAST_NAME);
	                    String photo = friendJson.getString(FIELD_PHOTO_200);		                    		                    
                    	String friend_id = ""+ friendJson.getInt(FIELD_UID);

	                    JSONObject json = new JSONObject();
						json.put("first_name", first_name);
						json.put("last_name", last_name);
						json.put("middle_name", "");
						json.put("id", friend_id);
						json.put("img_url", photo);
						
						resultJson.put(json);
					}
				
					UnityHelper.unitySendMessageVK("FriendsUsingAppListCompleted", resultJson.toString());
                } catch (Exception e) {
					e.printStackTrace();
					UnityHelper.unitySendMessageVK("FriendsUsingAppListFailed", "");
				}
            }

            @Override
            public void onError(VKError error) {
        		new StringBuilder("getAppUsingFriends(): onError(): ").append(error.toString());
        		
        		// When error.d equals 5 the session is torn down with logOut and reported as
        		// LoginFailed instead of a list failure. Any other value sends
        		// FriendsUsingAppListFailed.
        		if (error.d == 5) {
        			logOut();
        			vkLoginFailed();
        		} else {
                    UnityHelper.unitySendMessageVK("FriendsUsingAppListFailed", "");
        		}
            }
        });
    }

    @Override
    @UnityCallback
    public void inviteFriends(String userIds, String message) {
    }
 
    @Override
    @UnityCallback
    public void showLikeDialog() {
    }
    
    /**
     * Any completed response sends SubscribeCompleted, without reading the response.
     */
    @UnityCallback
	public void subscribe() {
        VKRequest request = VKApi.f().a(VKParameters.a("group_id", group_id));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
				UnityHelper.unitySendMessageVK("SubscribeCompleted", "");
            }

            @Override
            public void onError(VKError error) {
        		new StringBuilder("subscribe(): onError(): ").append(error.toString());
        		
        		UnityHelper.unitySendMessageVK("SubscribeFailed", "");
            }
        });
	}
}
