package com.ixtenix.unity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;
import com.cybeto.gamewall.views.CustomGameWallHeader;
import com.ixtenix.mytalkinghank.gamewall.GameWallHeaderMTH;
import com.ixtenix.mytalkinghank.settings.AppSettings;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.news.NewsLoadedCallback;
import com.ixtenix.funnetworks.news.SoftHTMLNewsViewHelper;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.BQEventQueue;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.ui.EulaDialog;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.InstallSource;
import com.ixtenix.funnetworks.tracker.TrackerTypes;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.nonwardrobe.OffersViewHelper;
import com.ixtenix.talkingfriends.offers.OffersCallback;
import com.ixtenix.unity.audio.recording.UnityAudioManager;
import com.ixtenix.unity.activity.Preferences;
import com.ixtenix.unity.ads.UnityAdManager;
import com.ixtenix.unity.ads.UnityAdManagerCallback;
import com.ixtenix.unity.bee7.Bee7Advertiser;
import com.ixtenix.unity.bee7.Bee7Publisher;
import com.ixtenix.unity.exceptions.TopExceptionHandler;
import com.ixtenix.unity.popup.PopupService;
import com.ixtenix.unity.social.Vkontakte;
import com.ixtenix.unity.splash.SplashView;
import com.ixtenix.unity.splash.UnderSplashInitializer;
import com.ixtenix.unity.store.settings.BaseStoreSettings;
import com.ixtenix.unity.ui.O7PermissionDialog;
import com.ixtenix.unity.ui.O7PermissionExplanationDialog;
import com.ixtenix.unity.ui.O7TextView;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * The main activity: hosts the Unity engine's view, fires the activity's lifecycle events on the
 * {@link EventBus} and is the only way messages reach the game.
 */
public class UnityHelper extends Activity implements SoftNewsManager.NewsReportingClient, OffersCallback,
        OffersViewHelper.NonWardrobeOffersCallback {
    /** The game object that receives the messages sent without an object name. */
    public static final String DEFAULT_GAME_OBJECT = "UnityHelper";
    /** The game object that receives the VK messages. */
    public static final String VK_GAME_OBJECT = "Vkontakte";

    /** Messages not yet handed to the engine, in the order they were sent. */
    private static final PriorityQueue<UnityMessageWrapper> messageQueue =
            new PriorityQueue<UnityMessageWrapper>(11, new Comparator<UnityMessageWrapper>() {
                @Override
                public int compare(UnityMessageWrapper lhs, UnityMessageWrapper rhs) {
                    return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
                }
            });
    private static final Runnable deliverMessages = new Runnable() {
        @Override
        public void run() {
            deliverQueuedMessages();
        }
    };
    /** The engine's view while an activity hosts it; messages wait in the queue until then. */
    private static UnityPlayer unityPlayer;

    private final EventBus eventBus = EventBus.getInstance();

    private ReportingAPI report;
    private BigQueryTracker bqTracker;
    private GridManager gridManager;
    private GridSoftViewHelper gridViewHelper;
    private SoftHTMLNewsViewHelper newsViewHelper;
    private SoftNewsManager newsManager;

    // The game wall, the rewards and the VK login, which the game calls through their getters.
    private Bee7Publisher bee7Publisher;
    private Bee7Advertiser bee7Advertiser;
    private Vkontakte vkontakte;

    private SoftViewHandler softViewHandler;
    /** The offer list, which the game opens over itself. */
    private OffersViewHelper offersViewHelper;

    // The store's settings, session and purchase tracking, the install source and the game services.
    private final BaseStoreSettings settings = new AppSettings();
    private EventTracker eventTracker;
    private UnityGameCenter gameCenter;

    // The microphone, the permission dialogs and the splash.
    /** The request code of the permission requests that checkPermission starts. */
    private static final int PERMISSION_REQUEST = 1946;
    private UnityAudioManager audioManager;
    private Dialog permissionDialog;
    private SplashView splashView;
    private UnderSplashInitializer splashInitializer;
    private final List<UnderSplashInitializer.InitializationStep> splashSteps =
            new ArrayList<UnderSplashInitializer.InitializationStep>();

    private PushNotifications pushNotifications;
    /** Whether this start has asked to turn push notifications on. */
    private boolean pushAsked;
    private PurchaseManager purchaseManager;

    private UnityAdManager adManager;

    public static void unitySendMessage(String method, String msg) {
        unitySendMessage(DEFAULT_GAME_OBJECT, method, msg);
    }

    public static void unitySendMessageVK(String method, String msg) {
        unitySendMessage(VK_GAME_OBJECT, method, msg);
    }

    /** Safe from any thread: the message is queued and handed to the engine on the main thread, in order. */
    public static void unitySendMessage(String object, String method, String msg) {
        synchronized (messageQueue) {
            // Created under the lock, so each wrapper's order is unique and follows the sending order.
            messageQueue.add(new UnityMessageWrapper(object, method, msg));
        }
        runOnUiThreadCustom(deliverMessages);
    }

    private static void deliverQueuedMessages() {
        while (unityPlayer != null) {
            UnityMessageWrapper message;
            synchronized (messageQueue) {
                message = messageQueue.poll();
            }
            if (message == null) {
                return;
            }
            UnityPlayer.UnitySendMessage(message.getObjectName(), message.getMethodName(), message.getMessage());
        }
    }

    /** Always posts to the main looper, even from the main thread: {@code r} runs after the caller returns. */
    public static void runOnUiThreadCustom(Runnable r) {
        Util.postOnMainThread(r);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityApplication.nativeActivity = this;
        checkAndShowPreviousCrash();
        setContentView(R.layout.unity_main);
        unityPlayer = new UnityPlayer(this);
        ((ViewGroup) findViewById(R.id.unityPlayerHolder)).addView(unityPlayer, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        deliverQueuedMessages();
        setupGameWallAndSocial();
        setupFunNetworks();
        setupPushNotifications();
        setupSoftViewsAndEula();
        setupTrackingAndGameServices();
        setupAds();
        setupMicrophoneSplashAndPopup();

        eventBus.fireEvent(-5);
    }

    /** Needs the main layout: the game wall shows in its soft-view placeholder. */
    private void setupGameWallAndSocial() {
        bee7Publisher = new Bee7Publisher(this, getString(R.string.bee7_publisher_api_key),
                getString(R.string.bee7_publisher_scheme));
        bee7Publisher.setBee7GameWallViewsInterface(new Bee7GameWallViewsInterface() {
            @Override
            public CustomGameWallHeader getGameWallHeader(Context context, GamewallHeaderCallbackInterface callback) {
                return new GameWallHeaderMTH(context, callback);
            }
        });
        bee7Advertiser = new Bee7Advertiser(this, getString(R.string.bee7_advertiser_api_key),
                getResources().getBoolean(R.bool.bee7_advertiser_test_mode));
        vkontakte = new Vkontakte(this, String.valueOf(getResources().getInteger(R.integer.com_vk_sdk_AppId)),
                getString(R.string.vk_group_id));
    }

    public Bee7Publisher getBee7Publisher() {
        return bee7Publisher;
    }

    public Bee7Advertiser getBee7Advertiser() {
        return bee7Advertiser;
    }

    public Vkontakte getVkontakte() {
        return vkontakte;
    }

    /**
     * The backend settings from the app's resources, the analytics tracker, the grid (its button
     * opens the grid screen) and the news, which preloads after each grid download and shows once
     * loaded. The grid check runs after onCreate returns.
     */
    private void setupFunNetworks() {
        String version = Util.getAppVersion(this);
        FunNetworks.setPackageName(getPackageName());
        FunNetworks.setVersion(version);
        FunNetworks.setUserAgent(getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")");
        FunNetworks.setGridURLPrefix(getString(R.string.funnetworks_grid_url_prefix));
        FunNetworks.setPingURLPrefix(getString(R.string.funnetworks_ping_url_prefix));
        FunNetworks.setAssetsURLServicePrefix(getString(R.string.funnetworks_assets_url_prefix));
        FunNetworks.setVideoSharingGallery(true);
        FunNetworks.setUDID(Util.getUdid(this));

        report = new ReportingAPI(this);
        bqTracker = new BigQueryTracker(this);
        bqTracker.init();
        GridManager.setBigQueryTracker(bqTracker);
        BQEventQueue.logEventsFromQueue(this, bqTracker);

        gridViewHelper = new GridSoftViewHelper(this, R.id.softViewPlaceholder) {
            @Override
            public void hideImpl() {
                hide();
            }
        };
        gridManager = new GridManager(this, R.id.gridButton, gridViewHelper);
        findViewById(R.id.gridButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridViewHelper.setLoadUrl(GridManager.getGridHtmlUrl(UnityHelper.this));
                gridViewHelper.show();
            }
        });

        newsViewHelper = new SoftHTMLNewsViewHelper(this, R.id.softViewPlaceholder) {
            @Override
            public void hideImpl() {
                hide();
            }
        };
        newsManager = new SoftNewsManager(this, newsViewHelper);
        newsManager.setNewsLoadedCallback(new NewsLoadedCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void onNewsLoaded() {
                if (newsManager.canShowNews(false)) {
                    newsViewHelper.show();
                }
            }
        });
        gridManager.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void onGridDownloaded(boolean firstInstall, boolean firstAppStart) {
                newsManager.preloadNewsAsync();
                if (adManager != null) {
                    adManager.setupClips();
                }
                if (!pushAsked) {
                    pushAsked = pushNotifications.askForNotifications(null);
                }
            }
        });
        newsManager.onGamePlayStart();

        runOnUiThreadCustom(new Runnable() {
            @Override
            public void run() {
                gridManager.gridCheck(true);
            }
        });
    }

    /**
     * Push notifications: counts the start, registers again every 7 days while they are on, and
     * asks to turn them on once the backend offers them (see PushNotifications.askForNotifications):
     * at create, or else once the grid has been downloaded in this start.
     */
    private void setupPushNotifications() {
        pushNotifications = new PushNotifications(this);
        pushNotifications.countAppStarts();
        pushNotifications.reRegister();
        pushAsked = pushNotifications.askForNotifications(null);
    }

    /**
     * The house interstitial, the video gallery and the offer list, which the game opens in the soft-view
     * placeholder, and the EULA, which asks until it is accepted and closes the app when refused.
     */
    private void setupSoftViewsAndEula() {
        softViewHandler = new SoftViewHandler(this, R.id.softViewPlaceholder);
        offersViewHelper = new OffersViewHelper(this, R.id.softViewPlaceholder);
        EulaDialog.showEulaMain(this);
    }

    public SoftViewHandler getSoftViewHandler() {
        return softViewHandler;
    }

    public OffersViewHelper getOffersViewHelper() {
        return offersViewHelper;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** Back and the offer list's close and back buttons close it. */
    @Override
    public void checkAndCloseOffersView() {
        offersViewHelper.hide();
    }

    public BigQueryTracker getBqTracker() {
        return bqTracker;
    }

    /**
     * Needs the BigQuery tracker, and runs before the create event, which the game center queues for
     * the game services it creates on the game's first call. A session runs from each resume to the
     * next pause; player stats are logged at each sign-in; the install source is asked for once and
     * logged when known. The listeners go with the activity.
     */
    private void setupTrackingAndGameServices() {
        eventTracker = new EventTracker(this, bqTracker);
        gameCenter = new UnityGameCenter(this);
        // the ints the game passes for its leaderboard and achievements
        UnityGameCenter.gameCenterGameIds.put(3, R.string.leaderboard_high_score);
        UnityGameCenter.gameCenterAchIds.put(1, R.string.achievement_first_play);
        UnityGameCenter.gameCenterAchIds.put(2, R.string.achievement_regular);
        UnityGameCenter.gameCenterAchIds.put(3, R.string.achievement_collector);
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                if (eventId == -1) {
                    eventTracker.startSession();
                } else if (eventId == -2) {
                    eventTracker.endSession();
                } else if (eventId == -501) {
                    gameCenter.logPlayerStats();
                } else {
                    eventBus.removeListener(this);
                    eventBus.removeListener(gameCenter);
                    eventBus.removeListener(eventTracker);
                }
            }
        };
        for (int id : new int[] {-1, -2, -501, -6}) {
            eventBus.addListener(id, listener);
        }
        purchaseManager = settings.getPurchaseManager(this);
        InstallSource.execute(this, new InstallSource.OnSourceRetrievedCallback() {
            @Override
            public void onSourceRetrieved(String source, String preciseSource, String medium, String campaignName) {
                eventTracker.logEvent(TrackerTypes.userSource, "p1", source, "p2", preciseSource, "p5", medium,
                        "data", campaignName);
            }
        });
    }

    public BaseStoreSettings getSettings() {
        return settings;
    }

    public UnityGameCenter getGameCenter() {
        return gameCenter;
    }

    public GridManager getGridManager() {
        return gridManager;
    }

    @Override
    public ReportingAPI getReport() {
        return report;
    }

    @Override
    public void setNewsShownTime(long time) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventBus.fireEvent(-3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeUnity();
        newsManager.onResume();
        eventBus.fireEvent(-1);
        eventBus.fireEvent(0);
        UnityApplication.restartAnrWatchdog();
    }

    @Override
    protected void onPause() {
        // Soft views close before the pause reaches the other listeners.
        eventBus.fireEvent(-7);
        eventBus.fireEvent(-2);
        newsManager.onPause();
        pauseUnity();
        UnityApplication.stopAnrWatchdog();
        super.onPause();
    }

    @Override
    protected void onStop() {
        eventBus.fireEvent(-4);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        eventBus.fireEvent(-6);
        // the game's ad bridge goes with the activity, after its own destroy handling
        eventBus.removeListener(adManager);
        if (unityPlayer != null && unityPlayer.getContext() == this) {
            unityPlayer.quit();
            unityPlayer = null;
        }
        UnityApplication.cleanupStaticReferencesOnMainActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventBus.fireEvent(-9, new ActivityResult(requestCode, resultCode, data));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        eventBus.fireEvent(-13, intent);
        if (intent.hasExtra("launchedViaNotification")) {
            // a notification tapped while running: its action and push details go on as at a cold start
            newsManager.onGamePlayStart();
            gridManager.gridCheck(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (gridViewHelper.onBackPressed() || newsViewHelper.onBackPressed() || softViewHandler.onBackPressed()
                || offersViewHelper.onBackPressed() || adManager.getAdManagerCallback().onBackButtonPressed()) {
            return;
        }
        eventBus.fireEvent(-10);
    }

    /** Pauses the engine while a native full-screen view covers it. */
    public void pauseUnity() {
        if (unityPlayer != null) {
            unityPlayer.pause();
        }
    }

    public void resumeUnity() {
        if (unityPlayer != null) {
            unityPlayer.resume();
        }
    }

    /** Opens this app's page in the system settings. */
    public void openAppSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    // The previous crash: the crash handler that the application installs as the process's default
    // handler shows its stored trace at the start and sends the logs once storage may be used.

    private void checkAndShowPreviousCrash() {
        TopExceptionHandler handler = UnityApplication.getTopExceptionHandler();
        if (handler != null) {
            handler.checkAndShowStackTrace(this);
        }
    }

    // ---- microphone, permission dialogs, splash and floating popup

    /**
     * The microphone, which the game reaches through getAudioManager(); the splash over the game with
     * its tip (fitted to its height, up to a size), and the steps behind it, one per main-looper turn
     * from each resume, paused while the activity is: the floating popup as its setting says, then the
     * splash goes.
     */
    private void setupMicrophoneSplashAndPopup() {
        audioManager = new UnityAudioManager(this);
        splashView = (SplashView) getLayoutInflater().inflate(R.layout.splash, null);
        addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((O7TextView) splashView.findViewById(R.id.splashViewTip))
                .setMaxTextSize(getResources().getDimension(R.dimen.splash_tip_max_text_size));
        splashView.setSplashTip(getString(R.string.splash_tip), getResources().getColor(R.color.splash_tip_text),
                getResources().getColor(R.color.splash_tip_stroke));

        splashInitializer = new UnderSplashInitializer();
        splashSteps.add(splashInitializer.new InitializationStep(this) {
            @Override
            public void doInitializationStep() {
                togglePopupInternal(UnityHelper.this, getSharedPreferences("prefs", MODE_PRIVATE)
                        .getBoolean(PopupService.PREFS_IS_POPUP_SETTING_CHECKED, false));
                splashView.setSplashProgress(0.5f);
            }
        });
        splashSteps.add(splashInitializer.new InitializationStep(this) {
            @Override
            public void doInitializationStep() {
                splashView.setSplashProgress(1f);
                splashView.hideNow();
            }
        });
        // The listeners go with the activity.
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(int eventId, Object data) {
                if (eventId == -1) {
                    if (!splashSteps.isEmpty()) {
                        splashInitializer.startOrResumeInitialization(splashSteps);
                    }
                    return;
                }
                eventBus.removeListener(this);
                eventBus.removeListener(splashInitializer);
                eventBus.removeListener(audioManager);
            }
        };
        eventBus.addListener(-1, listener);
        eventBus.addListener(-6, listener);
    }

    public UnityAudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * True when the Android permission behind the game's name for it is granted. Otherwise asks for
     * it: a dialog whose OK asks the system; after a refusal, a dialog that opens the app's settings.
     */
    public boolean checkPermission(String unityPermission) {
        for (final O7Permission permission : O7Permission.values()) {
            if (!permission.getUnityPermission().equals(unityPermission)) {
                continue;
            }
            if (checkPermission(permission.getAndroidPermission(), Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            if (permissionDialog == null || !permissionDialog.isShowing()) {
                O7PermissionDialog dialog = new O7PermissionDialog(this);
                dialog.setRequestPermissionsCallback(new O7PermissionDialog.RequestPermissionsCallback() {
                    @Override
                    public void requestPermissions() {
                        UnityHelper.this.requestPermissions(new String[] {permission.getAndroidPermission()},
                                PERMISSION_REQUEST);
                    }
                });
                permissionDialog = dialog;
                dialog.show();
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TopExceptionHandler handler = UnityApplication.getTopExceptionHandler();
        if (requestCode == 1945 && handler != null) {
            handler.continueSendingError(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            permissionDialog = new O7PermissionExplanationDialog(this);
            permissionDialog.show();
        }
    }

    public PurchaseManager getPurchaseManagerWrapper() {
        return purchaseManager;
    }

    /** Turns the floating popup on or off: keeps the choice and starts or stops its service. */
    public static void togglePopupInternal(Context ctx, boolean enable) {
        ctx.getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .putBoolean(PopupService.PREFS_IS_POPUP_SETTING_CHECKED, enable).commit();
        // with extras, even none, so that the service sets its yes/no question up
        Intent popup = new Intent(ctx, PopupService.class).putExtras(new Bundle());
        if (enable) {
            ctx.startService(popup);
        } else {
            ctx.stopService(popup);
        }
    }

    /** The offer walls' points count as the game's points, one to one. */
    @Override
    public int offersPointsDivisor() {
        return 1;
    }

    // The game's ad calls: banners, interstitials, clips, postitials, offers, the floater and the house interstitial.
    /**
     * After the settings, the tracker, the news and the grid: the game's ad bridge, which the grid's
     * ad providers set up (the stored provider lists reach banners, interstitials, clips and offers).
     */
    private void setupAds() {
        adManager = new UnityAdManager(this) {
            @Override
            public void onAppIdsSetup() {
                // the networks' ids are AdParams' constants; the premium ad and the house interstitial get the news
                setNewsManager(newsManager);
            }
        };
        adManager.setEventTracker(eventTracker);
        gridManager.setAdProvidersCallback(adManager.getAdProviderCallback());
    }

    /** The object that carries the game's ad calls. */
    public UnityAdManager getAdManager() {
        return adManager;
    }

    /** The default preferences file, which the settings screen writes and the ads read. */
    public String getPreferencesName() {
        return UnityAdManagerCallback.getPreferencesName(this);
    }

    public SharedPreferences getPreferences() {
        return getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
    }

    /** No custom ad takes over quitting, so the postitial's rules decide. */
    public boolean quitWithCustomAd() {
        return false;
    }

    public void showSettingsActivity() {
        startActivity(new Intent(this, Preferences.class));
    }
}
