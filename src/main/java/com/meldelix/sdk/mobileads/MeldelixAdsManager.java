/*
 * Starts the ad SDK through static calls on one singleton. The public start checks its input,
 * marks the manager as initializing and runs initialize, which stores the contexts, builds the ad
 * factory and opens an anonymous auth session. On auth success, experiment assignments are
 * fetched. When they arrive, onFetchAssignmentsComplete applies the mediator and prebid choices
 * and calls start(), which starts the factory, sets up the optional prebid and Radx data,
 * initializes the mediator and sets the started flag. Ad creation and credit calls require that
 * flag, while targeting calls only need the factory to exist.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.config.AmazonPrebidContext;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.MediatorContext;
import com.meldelix.sdk.mobileads.config.RadxContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.eos.EOSAssignment;
import com.meldelix.sdk.mobileads.eos.EOSManager;
import com.meldelix.sdk.mobileads.eos.FetchAssignmentsListener;
import com.meldelix.sdk.mobileads.mediator.Mediator;
import com.meldelix.sdk.mobileads.mediator.MediatorFactory;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;
import com.meldelix.sdk.mobileads.util.ZadeObjectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FetchAssignmentsListener so the singleton itself receives the assignments EOSManager
 * fetches after authentication; within this class, that callback is the only caller of start().
 */
public final class MeldelixAdsManager implements FetchAssignmentsListener
{
  private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();

  /**
   * Created eagerly; every public static method reads and writes this instance's fields, so all
   * callers share one manager state.
   */
  static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();
  /**
   * Set to true only at the end of start(); assertStarted depends on it, and once it is set,
   * repeated start calls do nothing.
   */
  private AtomicBoolean mStarted = new AtomicBoolean(false);
  /**
   * True from the public start call until start() completes, so a second start call made while
   * auth and the assignment fetch are pending is rejected by shouldNotStart; stop() also clears
   * it.
   */
  private AtomicBoolean mInitializing = new AtomicBoolean(false);
  private Context mContext;
  private AuthManager mAuthManager;
  private EOSManager mEOSManager;
  private AdFactory mFactory;
  private AdsDelegate mAdsDelegate;
  private String mAppId;
  /**
   * Empty by default and passed to the remote service when the factory is built;
   * setAdEngineUrlOverride can change it before or after start.
   */
  private String mAdEngineUrlOverride = "";
  private String mUnityVersion;
  /**
   * Key of the global targeting parameter that start() fills with the chosen mediator type name.
   */
  private static final String CLIENT_MEDIATOR_KEY = "client.mediator";
  /**
   * Static, so getZadeContext works without the instance; initialize assigns it from the caller's
   * required context.
   */
  private static ZadeContext mZadeContext;

  /** Instance of the CNA SDK's MeldelixCNAForZADE */
  private Object mCnaForZADE;
  private int mClientId;
  /**
   * Holds exactly what was passed to start and may be null; the factory is given a default
   * ClientConfigOptions instead, which is why reads of this field check for null.
   */
  public ClientConfigOptions mOptions;

  /** EOS experiment details */
  private static final String[] EOS_EXPERIMENTS = new String[]{"zade_amazon",
      "zade_mediator"};

  /** Mediators */
  private static MediatorType DEFAULT_MEDIATOR = MediatorType.GAM;
  /**
   * Static mediator state shared by initialize, updateMediatorContext, getMediatorType and
   * start(); initialize resets its type to DEFAULT_MEDIATOR, and the mediator assignment may then
   * replace the type and the context string.
   */
  private static MediatorContext mMediatorContext = new MediatorContext();
  private Mediator mMediator;

  /** Third party reporting callback */
  static AdsTrackDelegate mTrackCallback = null;
  /**
   * Instantiated by reflection in createAdService; if the object created is not an AdService,
   * nothing is registered under GAM_AD_SERVICE_KEY.
   */
  private static final String GAM_AD_SERVICE_CLASS_NAME = "com.meldelix.sdk.mobileads.gamintegration.GAMService";
  private static final String GAM_AD_SERVICE_KEY = "gam";

  /** Amazon Prebid Variables */
  private static boolean isAmazonPrebidEnabled = false;
  /**
   * Maps each ad unit id to its parsed prebid config; rebuilt by setupAmazonPrebidData and left
   * null before that runs and after any failed setup.
   */
  private static HashMap<String, AmazonPrebidConfigData> amazonPrebidData = null;

  /** Memory threshold */
  private static boolean memoryThresholdEnabled = false;
  /**
   * Set only through setMemoryThreshold and not range-checked here.
   */
  private static long memoryThreshold = 0;

  public static boolean memoryFeatureEnabled = false;

  /** Support allowing GAM network query */
  public static boolean gamTrackingEnabled = false;

  /** Radx Fetcher values */
  private static final String RADX_FETCHER_CLASS_NAME = "com.meldelix.sdk.mobileads.radx.RadxFetcher";
  /**
   * Method names looked up by reflection on the class named by RADX_FETCHER_CLASS_NAME; initialize
   * is resolved with JSONObject and Integer parameters, getRadxAccountId with none.
   */
  private static final String RADX_FETCHER_INITIALIZE_METHOD_NAME = "initialize";
  private static final String RADX_FETCHER_GET_RADX_ACCOUNT_ID_METHOD_NAME = "getRadxAccountId";

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private MeldelixAdsManager()
  {
  }

  /**
   * Needs only the factory, which exists once initialize has run, so targeting can be set while
   * the auth session and assignment fetch are still pending; before initialize it throws
   * IllegalStateException.
   */
  public static void addGlobalTargetingParameter(String key,
      AdTargetingValue value)
  {
    AdLog.d(LOG_TAG, "addGlobalTargetingParameter called with key: " + key
        + "and value: " + value);
    INSTANCE.assertFactoryNotNull();

    INSTANCE.mFactory.addGlobalContextParameter(key, value);
  }

  /**
   * Checks the factory rather than the started flag: the factory is created in initialize, before
   * start() completes, and stop() clears it.
   */
  private void assertFactoryNotNull()
  {
    if (mFactory == null)
    {
      throw new IllegalStateException("MeldelixAdsManager has not been started");
    }
  }

  /**
   * Stricter than assertFactoryNotNull: it fails until onFetchAssignmentsComplete has run start()
   * to the end, even though the factory already exists.
   */
  private void assertStarted()
  {
    if (INSTANCE.mStarted.get() == false)
    {
      throw new IllegalStateException("MeldelixAdsManager has not been started");
    }
  }

  /**
   * The started check runs before the credit null check, so on an unstarted manager
   * IllegalStateException takes precedence.
   */
  public static void completeActivity(Activity context,
      IncentivizedCredit credit, CompleteActivityListener listener)
  {
    INSTANCE.assertStarted();
    if (credit == null)
    {
      throw new NullPointerException("credit == null");
    }

    INSTANCE.mFactory.completeActivity(context, credit, listener);
  }

  /**
   * Builds a service from its class name through a constructor that takes an AdConfiguration;
   * returns null when the created object is not an AdService, and setupAdServices skips that case.
   */
  private static AdService createAdService(String className,
      AdConfiguration configuration)
  {
    Class<?> clazz = ReflectionClass.load(className);
    Object instance = new ReflectionConstructor(clazz,
        AdConfiguration.class).invoke(configuration);
    return (instance instanceof AdService) ? (AdService) instance : null;
  }

  // This method provides an method to configure ad service property based on key
  private static Map<String, String> createAdServiceClassNameByKeyMap(
      ClientConfigOptions options
  )
  {
    // Holds a single entry, so setupAdServices yields at most one service, under
    // GAM_AD_SERVICE_KEY.
    Map<String, String> map = new HashMap<>();
    map.put(GAM_AD_SERVICE_KEY, GAM_AD_SERVICE_CLASS_NAME);
    return map;
  }

  /**
   * Uses BannerAdSizes.STANDARD_BANNER_SIZE for both the maximum width and the maximum height in
   * dp.
   */
  public static BannerView createBannerView(Activity activityContext,
      String slotName)
  {
    return createBannerView(activityContext, slotName,
        BannerAdSizes.STANDARD_BANNER_SIZE, BannerAdSizes.STANDARD_BANNER_SIZE);
  }

  public static BannerView createBannerView(Activity activityContext,
      String slotName, int maxAdWidthDp, int maxAdHeightDp)
  {
    INSTANCE.assertStarted();
    AdLog.d(LOG_TAG,
        String.format("createBannerView called with activityContext: %s, slotName %s, maxAdSize (%d, %d)",
            activityContext, slotName, maxAdWidthDp, maxAdHeightDp));

    // These null checks run after assertStarted, so an unstarted manager throws
    // IllegalStateException even when the arguments are null.
    if (activityContext == null)
    {
      throw new NullPointerException("activityContext == null");
    }

    if (slotName == null)
    {
      throw new NullPointerException("slotName == null");
    }

    return INSTANCE.mFactory.createBannerView(activityContext, slotName,
        maxAdWidthDp, maxAdHeightDp);
  }

  /**
   * Builds the object graph for one session and must run before the started flag is set. A single
   * HandlerThread is shared by the configuration, local storage, report service and factory.
   */
  private static AdFactory createDefaultAdFactory(String appId, int clientId,
      AuthProvider authProvider, AdTargetingParameters targetingParameters,
      ClientConfigOptions clientConfigOptions, String unityVersion)
  {
    if (INSTANCE.mStarted.get())
    {
      throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
    }

    HandlerThread handlerThread = new HandlerThread("AdsPeriodicTasks");

    AdConfiguration configuration = new DefaultAdConfiguration(handlerThread);
    DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage(
        configuration, handlerThread);

    // Receives the current mAdEngineUrlOverride, so an override set before start takes effect
    // here; a later one reaches the factory through setAdEngineUrlOverride.
    AdRemoteService remoteService = new DefaultCacheableAdRemoteService(
        authProvider, configuration, clientId, targetingParameters,
        INSTANCE.mAdEngineUrlOverride, unityVersion);
    // The report service is built on top of the remote service, and the remote service gets the
    // report service through a setter afterwards, because each one references the other.
    DefaultAdReportService reportService = new DefaultAdReportService(
        remoteService, localStorage, configuration, handlerThread);

    DefaultIncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(
        reportService, configuration);
    DefaultAdStandInLoadService standInLoadService = new DefaultAdStandInLoadService(
        configuration);

    remoteService.setReportService(reportService);

    // The configuration also holds both services; start() later reads the report service back
    // through mFactory.getConfiguration().
    configuration.setRemoteService(remoteService);
    configuration.setReportService(reportService);

    DefaultAdFactory.DefaultAdFactoryParameters parameters = new DefaultAdFactory.DefaultAdFactoryParameters();
    parameters.mConfiguration = configuration;
    parameters.mLocalStorage = localStorage;
    parameters.mRemoteService = remoteService;
    parameters.mIncentivizedCreditQueue = incentivizedCreditQueue;
    parameters.mReportService = reportService;
    // May be an empty map when the reflected service cannot be created; the factory is still
    // built.
    parameters.mAdServices = setupAdServices(configuration, clientConfigOptions);
    parameters.mStandInLoadService = standInLoadService;
    parameters.mHandlerThread = handlerThread;
    // Ensures the factory always receives non-null options, while the manager's mOptions keeps the
    // caller's possibly null value.
    if (clientConfigOptions != null)
    {
      parameters.mClientConfigOptions = clientConfigOptions;
    }
    else
    {
      parameters.mClientConfigOptions = new ClientConfigOptions();
    }

    parameters.mAppId = appId;
    parameters.mClientId = clientId;

    return new DefaultAdFactory(parameters);
  }

  public static InterstitialAd createInterstitialAd(Activity activityContext,
      String slotName)
  {
    INSTANCE.assertStarted();
    AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: "
        + activityContext + " and slotName: " + slotName);

    if (slotName == null)
    {
      throw new NullPointerException("slotName == null");
    }

    return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
  }

  /**
   * The slot names are joined with commas only for the log message and are passed to the factory
   * unchanged.
   */
  public static InterstitialAd createInterstitialAd(Activity activityContext,
      String... slotNames)
  {
    INSTANCE.assertStarted();
    AdLog.d(LOG_TAG, "createInterstitialAd called with activityContext: "
        + activityContext + " and slotName: " + TextUtils.join(",", slotNames));

    return INSTANCE.mFactory.createInterstitialAd(activityContext, slotNames);
  }

  public static PrestitialAd createPrestitialAd(Activity activityContext,
      String slotName)
  {
    INSTANCE.assertStarted();
    AdLog.d(LOG_TAG, "createPrestitialAd called with activityContext: "
        + activityContext + " and slotName: " + slotName);

    if (slotName == null)
    {
      throw new NullPointerException("slotName == null");
    }

    return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
  }

  public static RewardedAd createRewardedAd(Activity activityContext,
      String slotName)
  {
    INSTANCE.assertStarted();
    AdLog.d(LOG_TAG, "createRewardedAd called with Activity: " + activityContext
        + " and slotName: " + slotName);
    if (slotName == null)
    {
      throw new NullPointerException("slotName == null");
    }

    return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
  }

  /**
   * Disable GAM mediation adapter initialization.
   * @param context
   */
  private void disableGAMMediationAdapterInitialization(Context context) {
    // Creates a GAM mediator only to switch off its adapter initialization; initializeMediator
    // calls this only when the chosen mediator type reports isHelium.
    Mediator gamMediator = MediatorFactory.create(MediatorType.GAM);

    if (gamMediator != null) {
      AdLog.d(LOG_TAG, "Disable GAM mediation adapter initialization");

      gamMediator.disableMediationAdapterInitialization(context);
    }
  }


  /**
   * Return the alternative ZID
   * @param zid
   * @return the zid passed in if there is no alternative ZID set
   */
  private String getAlternatePlayerId(String zid) {
    // Returns the given ZID unless the ZadeContext, its user context and an alternate player id
    // are all set. For example, with no user context, passing "z1" returns "z1".
    if (mZadeContext != null && mZadeContext.getUserContext() != null &&
        mZadeContext.getUserContext().getAlternatePlayerId() != null) {
      return mZadeContext.getUserContext().getAlternatePlayerId();
    }
    return zid;
  }

  /**
   * Retrieve the AmazonPrebidDataconfiguration
   * @return AmazonPrebidData or null (if not enabled)
   */
  public static HashMap<String, AmazonPrebidConfigData> getAmazonPrebidConfigData() {
    // Null until setupAmazonPrebidData succeeds during start(), and null again after any failed
    // setup.
    return amazonPrebidData;
  }

  /**
   * Gets an instance of the MeldelixAdsManager
   * @return the MeldelixAdsManager instance
   */
  public static MeldelixAdsManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Retrieve last banner imprerssion details
   * @param context
   * @return AdImpressionDetails Containg the details of the last ad impression on a banner
   */
  public static AdImpressionDetails getLastBannerImpressionDetails(
      Context context)
  {
    // Does not check the started state; it reads from DefaultAdLocalStorage using the given
    // context.
    return DefaultAdLocalStorage.getLastBannerAdImpressionDetails(context);
  }

  /**
   * Retrieve last full screen imprerssion details
   * @param context
   * @return AdImpressionDetails Containg the details of the last full screen ad impression
   */
  public static AdImpressionDetails getLastFullScreenImpressionDetails(
      Context context)
  {
    return DefaultAdLocalStorage
        .getLastFullScreenAdImpressionDetails(context);
  }

  /**
   * Get the memory threshold.
   * @return Memory threshold
   */
  public static long getMemoryThreshold() {
    return memoryThreshold;
  }

  /**
   * Retrieve the context values that interact with the ad system at runtime
   * @return a ZadeContext with the currently set values on it used by ZADE
   */
  public static ZadeContext getZadeContext()
  {
    // Returns the static context set by initialize; it is null until a start call reaches
    // initialize.
    return mZadeContext;
  }

  /**
   * Device and SDK attributes sent to EOSManager along with the caller's own attributes. The
   * locale entry is the full default Locale string and the country entry is only its country part,
   * for example en_US and US.
   */
  private static Map<String, String> getZadeEOSAttributes() {
    Map<String, String> attributes = new HashMap<>();

    attributes.put("zade_version", MeldelixAdsManager.version());
    attributes.put("zade_device.os", "Android");
    attributes.put("zade_device.osVersion", Build.VERSION.RELEASE);
    attributes.put("zade_device.manufacturer", Build.MANUFACTURER);
    attributes.put("zade_device.model", Build.MODEL);
    attributes.put("zade_device.locale", Locale.getDefault().toString());
    attributes.put("zade_device.country", Locale.getDefault().getCountry());
    return attributes;
  }

  /**
   * Called from the synchronized start after the flag checks; the early return here covers a call
   * made after startup has already completed.
   */
  private void initialize(Context context, String appId, int clientId,
      AdsDelegate adsDelegate, ZadeContext requiredContext,
      AnonymousAuthorizationProvider authProvider,
      ClientConfigOptions clientConfigOptions, String unityVersion)
  {
    if (mStarted.get())
    {
      return;
    }

    // Set the default mediator before creating any ads.
    mMediatorContext.setMediatorType(DEFAULT_MEDIATOR);

    mContext = context;
    mOptions = clientConfigOptions;
    mZadeContext = requiredContext;
    mAppId = appId;
    mAdsDelegate = adsDelegate;
    mClientId = clientId;
    mUnityVersion = unityVersion;

    // Each manager is created only once, so after stop() the same AuthManager and EOSManager are
    // reused by the next start.
    if (mAuthManager == null)
    {
      mAuthManager = new AuthManager(authProvider);
    }

    if (mEOSManager == null)
    {
      mEOSManager = new EOSManager();
    }

    // requiredContext and its user context must both be non-null here, since both are dereferenced
    // before the factory exists.
    AdTargetingParameters targetingParameters = mZadeContext.getUserContext()
        .getActiveParameters();

    // From this point the factory exists, which is all assertFactoryNotNull checks; the started
    // flag stays false until the assignments arrive.
    mFactory = createDefaultAdFactory(mAppId, mClientId, mAuthManager,
        targetingParameters, mOptions, mUnityVersion);

    setZadeContext(mZadeContext);

    // Begins the callback chain: auth success triggers the EOS fetch, and the EOS callback runs
    // start().
    initializeAuthSession(false);
  }

  /**
   * clearCredentials is false on the first attempt. Each onError notifies the delegate and starts
   * a new attempt with it set to true, so every failure produces another sessionStartFailure call.
   */
  private void initializeAuthSession(boolean clearCredentials)
  {
    mAuthManager.start(mContext, clearCredentials,
        new AbstractAuthCallback(false)
    {
      @Override
      public void onError(String message)
      {
        if (AdLog.isEnabled())
        {
          AdLog.d(LOG_TAG, String.format("Initialize Auth Manager failed. Error Message: %s", message));
        }
        if (mAdsDelegate != null)
        {
          mAdsDelegate.sessionStartFailure(mAppId, message);
        }
        initializeAuthSession(true);
      }

      @Override
      public void onSuccess(AnonymousSession session)
      {
        // userAttributes stays null when no EOS context was supplied; getZadeEOSAttributes is sent
        // in every case.
        Map<String, String> userAttributes = null;
        if (mZadeContext.getEOSContext() != null)
        {
          userAttributes = mZadeContext.getEOSContext().getAttributes();
        }

        // Modify ZID to an alternative PlayerId if it exists
        String zid = session.getZid();
        zid = getAlternatePlayerId(zid);

        // Passes INSTANCE as the listener, so this singleton's onFetchAssignmentsComplete receives
        // the zade_amazon and zade_mediator assignments.
        mEOSManager.start(mAuthManager, mAppId, zid, mClientId,
            userAttributes, getZadeEOSAttributes(),
            Arrays.asList(EOS_EXPERIMENTS),
            INSTANCE);

        if (AdLog.isEnabled())
        {
          // Logs the session's own ZID, not the alternate id that was sent to EOS.
          AdLog.d(LOG_TAG,
              String.format("ZID: %s", session.getZid()));
        }
      }
    });
  }

  /**
   * Initializes a Mediator. Initializes an
   * mediation network SDK if client is configured for it.
   * @param context
   * @param delegate
   * @param reportService
   * @param mediatorContext
   */
  private void initializeMediator(Context context, AdsDelegate delegate,
      AdReportService reportService, MediatorContext mediatorContext)
  {
    // Pushes the player's CCPA opt-out flag to MeldelixFacebookMediator before the chosen mediator
    // is created.
    MeldelixFacebookMediator.toggleCCPAStatus(PrivacyConsent.getInstance().isPlayerCCPAOptOut());

    // A null result is only logged in the else branch, and mMediator stays null.
    mMediator = MediatorFactory.create(mediatorContext.getMediatorType());

    if (mMediator != null)
    {
      // For Helium types, GAM adapter initialization is switched off before the chosen mediator
      // initializes its networks.
      if (mediatorContext.getMediatorType().isHelium())
      {
        disableGAMMediationAdapterInitialization(context);
      }

      mMediator.initialize(context, delegate, reportService, mediatorContext);
      mMediator.preInitializeNetworkSdks();
      mMediator.initializeSdkIfNecessary();
    } else {
      AdLog.e(LOG_TAG,
          "Failed to initialize " + mediatorContext.getMediatorType().toString() + " mediator");
    }
  }

  public static boolean isAmazonPrebidEnabled()
  {
    return isAmazonPrebidEnabled;
  }

  public static boolean isGamTrackingEnabled()
  {
    return gamTrackingEnabled;
  }

  /**
   * Reports the type currently held in the static mediator context, which updateMediatorContext
   * may change when the assignments arrive.
   */
  public static boolean isHelium()
  {
    MediatorType mediator = MeldelixAdsManager.getInstance().getMediatorType();
    return mediator.isHelium();
  }

  /**
   * Retrieve the state of the memory threshold.
   * @return true if enabled, false if not
   */
  public static boolean isMemoryThresholdEnabled() {
    return memoryThresholdEnabled;
  }

  /**
   * Reports paused whenever there is no factory, that is, before initialize or after stop.
   */
  public static boolean isPaused()
  {
    if (INSTANCE != null && INSTANCE.mFactory != null)
    {
      return INSTANCE.mFactory.isPaused();
    }

    return true;
  }

  /**
   * Returns false when the caller passed no options.
   */
  public static boolean isRetryExpiredInterstitialEnabled()
  {
    if (INSTANCE.mOptions != null)
    {
      return INSTANCE.mOptions.isRetryExpiredInterstitialEnabled();
    }

    return false;
  }

  /**
   * Load the Amazon Prebid Json Config for Presage Setup
   * @param contextString
   * @return JSONArray used to setup Amazon Prebid Adunit IDs
   */
  private JSONArray loadAmazonPrebidJsonConfig(String contextString) {
    // Selects the array whose key is the lowercased name of the current mediator type; for
    // example, type GAM reads contextJson["gam"]. A parse error or a missing key is logged and
    // returns null.
    JSONArray amazonAdUnitData = null;
    try {
      String mediatorName = mMediatorContext.getMediatorType().name()
                                            .toLowerCase();
      JSONObject contextJson = new JSONObject(contextString);
      amazonAdUnitData = contextJson.getJSONArray(mediatorName);
    } catch (JSONException e) {
      AdLog.e(LOG_TAG, "Failed to get amazonAdUnitData", e);
    }

    return amazonAdUnitData;
  }

  /**
   * Unlike the create methods, a null adUnitName is logged and ignored rather than thrown.
   */
  public static void loadCustomContent(Activity activity, CustomContentDelegate delegate, String adUnitName) {
    INSTANCE.assertStarted();
    if (adUnitName == null) {
      AdLog.e(LOG_TAG, "slotName for loadCustomContent == null");
      return;
    }

    INSTANCE.mFactory.loadCustomContent(activity, delegate, adUnitName);
  }

  /**
   * Forwards the event to the registered callback; when no callback is set, the event is dropped.
   */
  public static void makeTrackCall(
      String category,
      String action,
      String status,
      String errorMessage,
      String logSource,
      String connectionType,
      String timeTaken,
      String deviceBuild)
  {
    if (mTrackCallback != null)
    {
      mTrackCallback.makeTrackCall(category, action, status, errorMessage, logSource, connectionType, timeTaken, deviceBuild);
    }
  }

  /**
   * Passes the credit to the factory's incentivized credit queue as processed.
   */
  public static void onProcessedCredit(IncentivizedCredit credit)
  {
    INSTANCE.assertStarted();

    if (credit == null)
    {
      throw new NullPointerException("credit == null");
    }

    INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
  }

  /**
   * Wraps the five strings in a new IncentivizedCredit, so only the started check can fail.
   */
  public static void onProcessedCredit(String sessionId, String walletName,
      String currencyAmount, String caId, String hmacSignature)
  {
    onProcessedCredit(new IncentivizedCredit(sessionId, walletName,
        currencyAmount, caId, hmacSignature));
  }

  /**
   * Does nothing when there is no factory. The context is cast to Activity for the mediation
   * settings manager, so a non-Activity context throws ClassCastException.
   */
  public static void pause(Context context)
  {
    if (INSTANCE != null && INSTANCE.mFactory != null)
    {
      INSTANCE.mFactory.pause();
      MeldelixMediationSettingsManager.getInstance().pause((Activity) context);
      if (AdLog.isEnabled())
      {
        AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
      }
    }
  }

  public static void removeAllGlobalTargetingParameters()
  {
    INSTANCE.assertFactoryNotNull();

    INSTANCE.mFactory.removeAllGlobalContextParameters();
  }

  public static void removeGlobalTargetingParameter(String key)
  {
    INSTANCE.assertFactoryNotNull();

    INSTANCE.mFactory.removeGlobalContextParameter(key);
  }

  /**
   * Counterpart of pause, with the same factory check and Activity cast.
   */
  public static void resume(Context context)
  {
    if (INSTANCE != null && INSTANCE.mFactory != null)
    {
      INSTANCE.mFactory.resume();
      MeldelixMediationSettingsManager.getInstance().resume((Activity) context);
      if (AdLog.isEnabled())
      {
        AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
      }
    }
  }

  /**
   * Stored for factories built later, and forwarded to the current factory if one exists.
   */
  public static void setAdEngineUrlOverride(String adEngineUrl)
  {
    INSTANCE.mAdEngineUrlOverride = adEngineUrl;
    if (INSTANCE.mFactory != null)
    {
      INSTANCE.mFactory.setAdEngineUrlOverride(adEngineUrl);
    }
  }

  /**
   * Updates only the factory; mAdsDelegate, which start() and the auth callbacks use, keeps the
   * delegate given to start.
   */
  public static void setAdsDelegate(AdsDelegate adsDelegate)
  {
    INSTANCE.assertFactoryNotNull();

    INSTANCE.mFactory.setAdsDelegate(adsDelegate);
  }

  public static ZadeAppLoadId.ValidationResult setAppLoadId(Long appLoadId) {
    return ZadeAppLoadId.INSTANCE.set(appLoadId);
  }

  /**
   * Copies the client id into the Radx context so that setupRadxConfigData can read it back
   * through getClientId; a null ZadeContext or Radx context is skipped.
   */
  private static void setClientId(ZadeContext zadeContext, int clientId) {
    if (zadeContext == null) return;
    RadxContext radxContext = zadeContext.getRadxContext();
    if (radxContext == null) return;
    radxContext.setClientId(clientId);
  }

  /**
   * Applies at the next initialize, which copies it into the mediator context; it is also the
   * fallback when the mediator assignment has no mediator variable.
   */
  public static void setDefaultMediator(MediatorType mediatorType)
  {
    DEFAULT_MEDIATOR = mediatorType;
  }

  /**
   * The context string set here is overwritten by updateMediatorContext whenever a mediator
   * assignment arrives, even with null.
   */
  public static void setDefaultMediator(MediatorType mediatorType, String contextString)
  {
    DEFAULT_MEDIATOR = mediatorType;
    mMediatorContext.setContextJsonString(contextString);
  }

  public static void setGamTrackingEnabled(boolean enabled) {
    gamTrackingEnabled = enabled;
  }

  public static void setMemoryThreshold(long memoryThresholdValue) {
    memoryThreshold = memoryThresholdValue;
  }

  public static void setMemoryThresholdEnabled(boolean enabled) {
    memoryThresholdEnabled = enabled;
  }

  /**
   * Stored for makeTrackCall; passing null makes makeTrackCall drop events.
   */
  public static void setTrackCallback(AdsTrackDelegate callback)
  {
    mTrackCallback = callback;

    // Ensure Tracker gets this information
    MeldelixAdsTracker.setTrackCallback(mTrackCallback);
  }

  /**
   * Requires a context variable in the assignment and an AmazonPrebidContext in the ZadeContext;
   * otherwise it logs and leaves the slot data as it was. If parsing fails, the slot data becomes
   * null, which setupAmazonPrebidData later reports as missing config data.
   */
  private void setUpAmazonPrebidContext(EOSAssignment assignment) {
    if (!assignment.variableExists("context")) {
      AdLog.d(LOG_TAG, "Failed to set prebidSlotData of AmazonPrebidContext - 'context' does not exist in EOS assignment");
      return;
    }

    if (mZadeContext.getAmazonPrebidContext() == null) {
      AdLog.d(LOG_TAG, "Failed to set prebidSlotData of AmazonPrebidContext - AmazonPrebidContext was not initialized");
      return;
    }

    AdLog.d(LOG_TAG, "Setting prebidSlotData of AmazonPrebidContext");

    String contextData = assignment.getVariable("context", null);
    JSONArray prebidSlotData = loadAmazonPrebidJsonConfig(contextData);
    mZadeContext.getAmazonPrebidContext().setPrebidSlotData(prebidSlotData);

    AdLog.d(LOG_TAG, "Finished setting prebidSlotData of AmazonPrebidContext");
  }

  private void setZadeContext(ZadeContext zadeContext)
  {
    mZadeContext = zadeContext;
  }

  /**
   * Entries whose service cannot be created are left out, so the returned map can be empty.
   */
  private static Map<String, AdService> setupAdServices(
      AdConfiguration configuration, ClientConfigOptions clientConfigOptions)
  {
    Map<String, AdService> adServices = new HashMap<String, AdService>();
    Map<String, String> adServiceClassNames =
        createAdServiceClassNameByKeyMap(clientConfigOptions);

    for (Map.Entry<String, String> entry : adServiceClassNames.entrySet())
    {
      String key = entry.getKey();
      String className = entry.getValue();
      AdService adService = createAdService(className, configuration);
      if (adService != null)
      {
        adServices.put(key, adService);
      }
    }

    return adServices;
  }

  /**
   * Parses one prebid entry per array element, keyed by ad_unit. isAmazonPrebidEnabled is cleared
   * first and set to true only after every element validates; any failure resets the map to null
   * and returns false.
   */
  private boolean setupAmazonPrebidData (
    String amazonAppId,
    JSONArray amazonAdUnitDataJsonArray
  )
  {
    isAmazonPrebidEnabled = false;
    String trackingLogSource = "amazon:" + amazonAppId;
    String trackingDataErrorMessage;

    amazonPrebidData = new HashMap<String, AmazonPrebidConfigData>();

    // A null or empty array counts as missing config: one failed track call is sent, then false is
    // returned.
    if (amazonAdUnitDataJsonArray == null ||
        amazonAdUnitDataJsonArray.length() == 0)
    {
      trackingDataErrorMessage = "zade: config-data missing";
      makeTrackCall("ads_prebid", "initialize_library", "failed",
        trackingDataErrorMessage, trackingLogSource, null, null, null);
      amazonPrebidData = null;
      return false;
    }

    try
    {
      int amazonAdUnitDataLength = amazonAdUnitDataJsonArray.length();
      for (int i = 0; i < amazonAdUnitDataLength; i++)
      {
        // getString and getInt throw JSONException for absent or non-convertible fields, which
        // leads to the parsing-exception branch below.
        JSONObject iJsonObject = amazonAdUnitDataJsonArray.getJSONObject(i);
        String iMediatorName = iJsonObject.getString("name");
        String iAdUnitId = iJsonObject.getString("ad_unit");
        String iSlot = iJsonObject.getString("amazon_uuid");
        int iHeight = iJsonObject.getInt("height");
        int iWidth = iJsonObject.getInt("width");
        // An empty string or a negative height or width makes the whole config invalid; zero sizes
        // pass. One bad element also discards the entries already parsed.
        if (TextUtils.isEmpty(iMediatorName) ||
            TextUtils.isEmpty(iAdUnitId) ||
            TextUtils.isEmpty(iSlot) ||
            iHeight < 0 ||
            iWidth < 0)
        {
          trackingDataErrorMessage = "zade: config-data invalid";
          makeTrackCall("ads_prebid", "initialize_library", "failed",
            trackingDataErrorMessage, trackingLogSource, null, null, null);
          amazonPrebidData = null;
          return false;
        }

        AmazonPrebidConfigData iData = new AmazonPrebidConfigData(
            iMediatorName, iAdUnitId, amazonAppId, iSlot, iHeight, iWidth);
        // Duplicates keep the first entry. For example, two elements with ad_unit "u1" leave one
        // map entry and send one warning track call, and setup still succeeds.
        if (!amazonPrebidData.containsKey(iAdUnitId)) {
          amazonPrebidData.put(iAdUnitId, iData);
        } else {
          makeTrackCall("ads_prebid", "initialize_library", "warning",
              "zade: duplicate adUnit entry", trackingLogSource, null, null,
              null);
        }
      }
    }
    catch( JSONException e)
    {
      trackingDataErrorMessage = "zade: config-data parsing exception";
      makeTrackCall("ads_prebid", "initialize_library", "failed",
        trackingDataErrorMessage, trackingLogSource, null, null, null);
      amazonPrebidData = null;
      return false;
    }

    isAmazonPrebidEnabled = true;
    return true;
  }

  /**
   * Runs only when the caller's options enable Radx. A parsed JSONObject is preferred over the
   * string form; with neither, a failed initialization is tracked directly.
   */
  private void setupRadxConfigData(RadxContext radxContext)
  {
    long trackingTimeStamp = System.currentTimeMillis();
    if (INSTANCE.mOptions != null && INSTANCE.mOptions.isRadxEnabled())
    {
      if (radxContext.getConfigJson() != null)
      {
        if (!setupRadxConfigData(
            radxContext.getConfigJson(),
            radxContext.getClientId()
        ))
        {
          AdLog.e(LOG_TAG, "Failed to setup Radx config data from Json " +
                           "object.");
        }
      }
      else if (radxContext.getConfigJsonString() != null)
      {
        if (!setupRadxConfigData(
            radxContext.getConfigJsonString(),
            radxContext.getClientId()
        ))
        {
          AdLog.e(LOG_TAG, "Failed to setup Radx config data from Json " +
                           "string.");
        }
      }
      else
      {
        MeldelixAdsTracker.trackRadxInitialized(
            null,
            trackingTimeStamp,
            false,
            "Missing Radx configuration data."
        );
      }
    }
    else
    {
      AdLog.i(LOG_TAG, "Radx is disabled by the client.");
    }
  }

  /**
   * The input "{}" is treated like null, as missing config. A parse failure is tracked with the
   * exception's message and returns false; a parsed object is passed on to the JSONObject
   * overload.
   */
  private boolean setupRadxConfigData(String radxConfigDataJson, int clientId)
  {
    long trackingTimeStamp = System.currentTimeMillis();
    JSONObject radxJson = null;
    String trackingFailureReason = null;
    if (radxConfigDataJson != null &&
        !radxConfigDataJson.equalsIgnoreCase("{}"))
    {
      try
      {
        radxJson = new JSONObject(radxConfigDataJson);
      }
      catch (JSONException e)
      {
        trackingFailureReason = "Radx config data parsing error: " +
                                e.getLocalizedMessage();
      }
    }
    else
    {
      trackingFailureReason = "Failed to set up Radx. " +
                              "Config data is missing.";
    }

    if (radxJson == null)
    {
      MeldelixAdsTracker.trackRadxInitialized(
          null,
          trackingTimeStamp,
          false,
          trackingFailureReason
      );
      return false;
    }
    else
    {
      return setupRadxConfigData(radxJson, clientId);
    }
  }

  /**
   * Initialize and start Radx through reflection on the RadxFetcher.
   * @param radxConfigDataJson
   * @param clientIdInt
   * @return True If the initialize succeeded, otherwise False.
   */
  private boolean setupRadxConfigData(
      JSONObject radxConfigDataJson,
      int clientIdInt
  )
  {
    // Every return path records exactly one trackRadxInitialized call, with a reason on failure.
    long trackingTimeStamp = System.currentTimeMillis();
    if (radxConfigDataJson == null)
    {
      MeldelixAdsTracker.trackRadxInitialized(
          null,
          trackingTimeStamp,
          false,
          "Failed to set up Radx. Config data is missing."
      );
      return false;
    }

    // A null result from ReflectionClass.load is tracked as a failure, and nothing further is
    // attempted.
    Class<?> radxFetcherClass =
        ReflectionClass.load(RADX_FETCHER_CLASS_NAME);
    if (radxFetcherClass == null)
    {
      MeldelixAdsTracker.trackRadxInitialized(
          null,
          trackingTimeStamp,
          false,
          "Failed to load class " + RADX_FETCHER_CLASS_NAME + "."
      );
      return false;
    }

    try
    {
      // Looks up initialize with JSONObject and Integer parameters; the int client id is boxed to
      // Integer when passed.
      ReflectionMethod fetcherInitialize = new ReflectionMethod(
          radxFetcherClass,
          RADX_FETCHER_INITIALIZE_METHOD_NAME,
          JSONObject.class,
          Integer.class
      );
      boolean radxConfigFlag = fetcherInitialize.invokeBoolean(
          null,
          false,
          radxConfigDataJson,
          clientIdInt
      );

      String radxAccountId = null;
      String trackingFailureReason = null;

      if (radxConfigFlag)
      {
        // The account id is read only after a successful initialize and is included in the
        // tracking call; ZadeObjectUtils.getString converts it, with "Unknown" as its second
        // argument.
        ReflectionMethod fetcherGetRadxAccountId =
            new ReflectionMethod(radxFetcherClass, RADX_FETCHER_GET_RADX_ACCOUNT_ID_METHOD_NAME);
        Object objRadxAccountId =
            fetcherGetRadxAccountId.invokeObject(null);
        radxAccountId = ZadeObjectUtils.getString(objRadxAccountId, "Unknown");
      }
      else
      {
        trackingFailureReason = "Failed to set up Radx.";
      }

      MeldelixAdsTracker.trackRadxInitialized(
          radxAccountId,
          trackingTimeStamp,
          radxConfigFlag,
          trackingFailureReason
      );
      return radxConfigFlag;
    }
    catch (NoSuchMethodException e)
    {
      // A NoSuchMethodException from either lookup is tracked with its message and returns false.
      MeldelixAdsTracker.trackRadxInitialized(
          null,
          trackingTimeStamp,
          false,
          "Failed to perform reflection on " + RADX_FETCHER_CLASS_NAME + " " + e.getMessage()
      );
      return false;
    }
  }

  /**
   * zadeContext must be non-null. Prebid setup runs before Radx, and a failure in either is only
   * logged or tracked, so startup continues.
   */
  private void setupWithOptionalContexts(ZadeContext zadeContext)
  {
    // Setup of AmazonPrebid with amazon config data
    AmazonPrebidContext amazonPrebidContext = zadeContext.getAmazonPrebidContext();
    if (amazonPrebidContext != null) {
      String amazonAppId = amazonPrebidContext.getAmazonAppId();
      JSONArray prebidSlotData = amazonPrebidContext.getPrebidSlotData();
      if (!setupAmazonPrebidData(amazonAppId,  prebidSlotData)) {
        AdLog.e(LOG_TAG, "Failed to setup Amazon Prebid config data.");
      }
    }

    // Setup of Radx with config data
    RadxContext radxContext = zadeContext.getRadxContext();
    if (radxContext != null) {
      setupRadxConfigData(radxContext);
    }
  }

  /**
   * Returns true while the manager is started or a start is in progress, so overlapping start
   * calls return early with an info log.
   */
  private boolean shouldNotStart()
  {
    if (INSTANCE.mStarted.get())
    {
      if (AdLog.isEnabled())
      {
        AdLog.i(LOG_TAG, "Meldelix Ads Manager already started.");
      }
      return true;
    }

    if (INSTANCE.mInitializing.get())
    {
      if (AdLog.isEnabled())
      {
        AdLog.i(LOG_TAG, "Meldelix Ads Manager is in initializing state.");
      }
      return true;
    }

    return false;
  }

  /**
   * Same as the full start, with a null unityVersion.
   */
  public static void start(Context context, ZadeContext requiredContext,
      AnonymousAuthorizationProvider provider, String appId, int clientId,
      AdsDelegate delegate, ClientConfigOptions clientConfigOptions)
  {
    MeldelixAdsManager.start(context, requiredContext, provider, appId, clientId,
        delegate, clientConfigOptions, null);
  }

  /**
   * Synchronized, so the flag check and setting mInitializing cannot interleave between concurrent
   * start calls; the rest of startup continues through the auth and EOS callbacks.
   */
  public static synchronized void start(Context context, ZadeContext requiredContext,
      AnonymousAuthorizationProvider provider, String appId, int clientId,
      AdsDelegate delegate, ClientConfigOptions clientConfigOptions, String unityVersion)
  {
    if (context == null)
    {
      throw new NullPointerException("context == null");
    }


    // A null context throws but an empty appId only logs and returns; in both cases no manager
    // state has changed yet.
    if (TextUtils.isEmpty(appId))
    {
      Log.e(LOG_TAG, "Empty appID was passed.");
      return;
    }

    if (INSTANCE.shouldNotStart())
    {
      return;
    }

    // Cleared by start() at the end of startup or by stop(); until then shouldNotStart rejects
    // further start calls.
    INSTANCE.mInitializing.set(true);

    // Records the main looper's thread for ThreadChecker.
    ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

    // Note the appId and SDK versions in the MeldelixAdsTracker for 3P logging
    MeldelixAdsTracker.setAppId(appId);
    MeldelixAdsTracker.setRadxSdkVersion("1.13.0");
    MeldelixAdsTracker.setPrebidMobileSdkVersion("1.12.0");

    // General setup if any setup is needed before initialize
    setClientId(requiredContext, clientId);

    // setClientId has already stored the client id in the Radx context, which setupRadxConfigData
    // reads once start() runs.
    INSTANCE.initialize(context, appId, clientId, delegate, requiredContext,
        provider, clientConfigOptions, unityVersion);
  }

  /**
   * Creates the optional integration class by name, passing the context and enableCNA. A missing
   * class is ignored without logging, and other reflection errors are only logged, so startup
   * continues in either case.
   */
  private void startCNA(Context context, boolean enableCNA)
  {
    try
    {
      Class<?> clazz = Class.forName("com.meldelix.sdk.cna.integration.MeldelixCNAForZADE");
      Constructor<?> constructor = clazz.getConstructor(Context.class, boolean.class);

      mCnaForZADE = constructor.newInstance(context, enableCNA);
    }
    catch (ClassNotFoundException ex)
    {
      // The CNA SDK is optional.
    }
    catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException  ex)
    {
      if (AdLog.isEnabled())
      {
        AdLog.e(LOG_TAG, "Meldelix Ads Manager unexpectantly failed to integrate with the CNA SDK: " + ex.getMessage());
      }
    }
  }

  public static void startStandInAdLoad(Context context, AdsDelegate adsDelegate)
  {
    INSTANCE.assertFactoryNotNull();
    INSTANCE.mFactory.startStandInAdLoad(context, adsDelegate);
  }

  /**
   * Only MeldelixFacebookMediator's test mode is switched here; start() passes true only when
   * options exist and enable networks test mode.
   */
  private void toggleNetworksTestMode(boolean isTestMode)
  {
    MeldelixFacebookMediator.toggleFacebookTestMode(isTestMode);
  }

  /**
   * A null assignment leaves the mediator context as initialize set it. A mediator string that
   * findByStringValue does not match is logged and the current type is kept. The context string is
   * replaced in every case, with null when the variable is absent.
   */
  private void updateMediatorContext(EOSAssignment mediatorAssignment)
  {
    if (mediatorAssignment != null)
    {
      String expMediator = mediatorAssignment.getVariable(
          "mediator",
          DEFAULT_MEDIATOR.toString()
      );
      MediatorType mediatorType = MediatorType.findByStringValue(expMediator);
      if (mediatorType != null)
      {
        mMediatorContext.setMediatorType(mediatorType);
      }
      else
      {
        AdLog.e(LOG_TAG, String.format("Invalid mediator type: %s", expMediator));
      }

      String context = mediatorAssignment.getVariable("context", null);
      mMediatorContext.setContextJsonString(context);
      AdLog.d(LOG_TAG, "Finished updating MediatorContext. Mediator context: " + mMediatorContext);
    }
  }

  public static String version()
  {
    return "10.2.2";
  }

  public static boolean wasStarted()
  {
    return INSTANCE.mStarted.get();
  }

  /**
   * Package-private access to the factory; null before initialize and after stop.
   */
  AdFactory getAdFactory()
  {
    return mFactory;
  }

  /**
   * Return the alternative ZID
   * @return the current zid if there is no alternative ZID set
   */
  public String getAlternatePlayerId() {
    // Uses the ZID held by ZapAnonymousAuthorization as the fallback.
    return getAlternatePlayerId(ZapAnonymousAuthorization.getZid());
  }

  public MediatorType getMediatorType()
  {
    return mMediatorContext != null ?
        mMediatorContext.getMediatorType() : DEFAULT_MEDIATOR;
  }

  /**
   * Applies the mediator assignment first, because setUpAmazonPrebidContext selects its JSON array
   * by the current mediator type name. start() runs even for a null map, using the type set by
   * initialize.
   */
  @Override
  public void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignments)
  {
    if (assignments != null)
    {
      EOSAssignment amazonAssignment = assignments.get("zade_amazon");
      EOSAssignment mediatorAssignment = assignments.get("zade_mediator");

      updateMediatorContext(mediatorAssignment);

      if (amazonAssignment != null)
      {
        setUpAmazonPrebidContext(amazonAssignment);
      }
    }

    start();
  }

  /**
   * Needs the fields set by initialize, including mFactory, mContext and mZadeContext, and returns
   * early if startup has already completed.
   */
  void start()
  {
    if (mStarted.get())
    {
      return;
    }

    mFactory.start(mContext, mAdsDelegate, mOptions);
    // Publishes the mediator type, chosen by the assignment or left at the default, as a global
    // targeting value.
    mFactory.addGlobalContextParameter(
        CLIENT_MEDIATOR_KEY,
        new AdTargetingValue(mMediatorContext.getMediatorType().toString())
    );
    toggleNetworksTestMode(mOptions != null && mOptions.isNetworksTestModeEnabled());

    // Initialize a Player Privacy proxy
    PrivacyConsent.getInstance().initialize(mContext);

    MeldelixFirstPartyAdsImpressionTracker.getInstance().initialize(mAdsDelegate);

    // The report service wired up in createDefaultAdFactory, passed to the mediator below.
    AdReportService reportService = mFactory.getConfiguration().getReportService();

    if (mOptions != null && mOptions.isDevelopmentModeEnabled()) {
      DevelopmentModeController.start();
    }

    // Setup third party data that relies on contexts
    setupWithOptionalContexts(mZadeContext);

    // Initializes the mediator chosen by updateMediatorContext, or the default type set in
    // initialize.
    initializeMediator(mContext, mAdsDelegate, reportService, mMediatorContext);
    // Initialize Mediation Settings manager
    MeldelixMediationSettingsManager.getInstance().initialize(mContext);

    // From here, ad creation calls pass assertStarted and further start calls return early.
    mStarted.set(true);
    mInitializing.set(false);
    if (memoryThresholdEnabled) {
      AdLog.m(LOG_TAG, "Initializing ZADEAdsManager with MemoryThreshold Enabled", mContext);
    }

    // Goes through the static ZadeContext, so the user context supplied at start must still be
    // non-null.
    MeldelixAdsManager.getZadeContext().getUserContext().setRewardEnabled(true);

    List<String> features = new ArrayList<>();
    features.add("sendRequest");
    MeldelixAdsManager.getZadeContext().getUserContext().setOptionalFeatures(features);

    // Always requested with enableCNA set to true.
    startCNA(mContext, true);

    triggerSessionStartSuccessful(); // Tell Publisher App that the ZADE is setup.
    AdLog.d(LOG_TAG, "MeldelixAdsManager started with context: " + mContext + ", mediatorType: " +
        mMediatorContext.getMediatorType() + ", zadeContext: " + mZadeContext +
        ", factory: " + mFactory + ", delegate: " + mAdsDelegate +
        ", options: " + mOptions);
  }

  /**
   * Clears both flags so start can run again, while the AuthManager and EOSManager are kept for
   * the next initialize. mAuthManager is dereferenced unconditionally, so stop must follow an
   * initialize.
   */
  void stop(Context context)
  {
    mStarted.set(false);
    mInitializing.set(false);

    if (mFactory != null)
    {
      mFactory.destroy();
    }

    mAuthManager.shutdown();

    // With the factory gone, targeting calls throw IllegalStateException and isPaused reports
    // true.
    mFactory = null;
  }

  /** Notify the publisher app that the session start succeeded */
  public void triggerSessionStartSuccessful() {
    // No notification is sent when start was given no delegate.
    if (mAdsDelegate != null) {
      mAdsDelegate.sessionStartSuccessful("zade", "Session start was successful!");
    }
  }
}
