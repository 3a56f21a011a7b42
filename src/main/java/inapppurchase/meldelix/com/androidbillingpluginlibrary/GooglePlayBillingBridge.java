/*
 * Bridges a Unity game to the Play Billing client. The constructor builds a BillingClient wired to
 * a GooglePlayBillingListener, and startServiceConnection connects it. The public methods then run
 * product queries, purchases, consumption, acknowledgement and purchase restores on a small thread
 * pool, and send results to the named Unity game object through UnityHelper messages addressed to
 * callback names held in BillingUtils. Product queries fill mAvailableProducts or mAvailableSkus,
 * and purchase looks items up in those lists, so a product must come back from
 * getProductDetailsAsync before it can be bought. Flags set during setup and connection feed
 * getDiagnostics, whose text is attached to many error replies.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingBridge {

	// Constants
	private static final String LOG_TAG = "GooglePlayBilling";
	/**
	 * Size of the fixed pool that runs queued service requests, so up to three can run at once,
	 * for example the in-app and subscription halves of one product query side by side.
	 */
	private static final int POOL_SIZE = 3;

	public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String KEY_INAPP_PURCHASE_STATE = "INAPP_PURCHASE_STATE";

	/**
	 * Name of the Unity game object that every UnityHelper message sent from this class is
	 * addressed to.
	 */
	private String mGameObjectName;
	/**
	 * Base64 key taken from the constructor, or else from manifest meta-data; purchase refuses to
	 * start while it is null or empty.
	 */
	private String mPublicKey;

	// The helper object
	private BillingClient mBillingClient;

	// A reference to the hosting Activity
	private Context mContext;

	// Executor for the IPC transactions to the BillingService
	private Executor mExecutor;

	/**
	 * Last response code reported by onBillingSetupFinished; it stays -1 until setup has reported
	 * once.
	 */
	private int mBillingClientResponseCode = -1;
	/**
	 * Set true by a successful setup and false by a disconnect or by destroy; only getDiagnostics
	 * reads it.
	 */
	private boolean mDiagnosticIsServiceConnected = false;
	/**
	 * Set by onBillingServiceDisconnected and by destroy, and cleared after the next successful
	 * setup has reported a reconnection with code 10012.
	 */
	private boolean mDiagnosticServiceDisconnectedCalled = false;
	/**
	 * Set once onBillingSetupFinished has run, whatever its result.
	 */
	private boolean mDiagnosticServiceConnectedCalled = false;

	/**
	 * Receives purchase updates and consume and acknowledge results from the client, and processes
	 * the purchases found by getPurchases.
	 */
	private GooglePlayBillingListener mGooglePlayBillingListener;

	/**
	 * Holds the Unity callback names, built from the callback class name passed to the
	 * constructor.
	 */
	private BillingUtils mBillingUtils;

	/**
	 * Set when the game object name is empty or no Unity activity exists at construction; it keeps
	 * isReady false for the life of this object and makes startServiceConnection return at once.
	 */
	private boolean mInitializationParametersInvalid = false;

	/**
	 * Toggle shared by the two ProductDetails callbacks of one query: the first OK reply flips it
	 * to true, and the second finds it true, sends the merged list and flips it back to false.
	 */
	private boolean mQueryProductsComplete = false;
	/**
	 * The same two-reply toggle for the SkuDetails path, shared by its in-app and subscription
	 * callbacks.
	 */
	private boolean mQuerySkusComplete = false;
	/**
	 * Results of the latest product query on either path, cleared when a query starts and searched
	 * by purchase to build the billing flow.
	 */
	private List<ProductDetails> mAvailableProducts = new ArrayList<>();
	private List<SkuDetails> mAvailableSkus = new ArrayList<>();

	/**
	 *	Constructor
	 * @param gameObjectNameInit Name of object used in Unity messaging
	 * @param publicKeyInit Base 64 public key
	 * @param nativeMessagingCallbackClassNameInit Native messaging callback class name
	 */
	public GooglePlayBillingBridge(String gameObjectNameInit, String publicKeyInit, String nativeMessagingCallbackClassNameInit)
	{
		// A null or empty name does not stop construction; the flag only blocks connecting and
		// readiness later.
		if (gameObjectNameInit == null || gameObjectNameInit.length() == 0)
		{
			mInitializationParametersInvalid = true;
		}

		// The current Unity activity serves as the context, so a null here also leaves mContext
		// null below.
		if (getContext() == null)
		{
			mInitializationParametersInvalid = true;
		}

		Log.d(LOG_TAG, "Google Public key passed to constructor = " + publicKeyInit + ", callbacks = " + nativeMessagingCallbackClassNameInit);
		mGameObjectName = gameObjectNameInit;
		mPublicKey = publicKeyInit;
		mContext = getContext();

		mExecutor = Executors.newFixedThreadPool(POOL_SIZE);
		mBillingUtils = new BillingUtils(nativeMessagingCallbackClassNameInit);

		// The manifest is consulted only when the argument is null or empty; if the meta-data is
		// missing as well, the key stays null and purchase will answer with error 5.
		if (isPublicKeyEmpty())
		{
			// If Google public key is not sent, and value is sourced from androidmanifest.xml
			Log.w(LOG_TAG, "GooglePublicKey is undefined. Falling back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
			//Get Base Key from Manifest
			mPublicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
			Log.d(LOG_TAG, "Public key from android manifest = " + mPublicKey);
		}

		// Create a new GooglePlayBillingListener
		mGooglePlayBillingListener = new GooglePlayBillingListener(this, gameObjectNameInit, mPublicKey, mBillingUtils);

		// Create a new BillingClient
		mBillingClient = BillingClient.newBuilder(mContext)
				.setListener(mGooglePlayBillingListener)
				.enablePendingPurchases()
				.build();
	}

	/**
	 * Readiness needs a client, a connected client and valid construction parameters; every false
	 * result logs the full diagnostics string, so repeated checks log repeatedly.
	 */
	protected boolean isReady()
	{
		boolean isReady = (mBillingClient != null) && mBillingClient.isReady() && !mInitializationParametersInvalid;
		if (!isReady)
		{
			Log.w(LOG_TAG, getDiagnostics());
		}
		return isReady;
	}

	/**
	 * Static so the constructor can test for an activity before any field is set; it yields null
	 * when Unity has no current activity.
	 */
	public static Context getContext() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Reads one string from the application's manifest meta-data and returns null when the key is
	 * absent, the package is not found, or the context or bundle is null.
	 */
	private String getMetadata(String key)
	{
		String value = null;

		try {
			final PackageManager contextPackageManager = mContext.getPackageManager();

			final ApplicationInfo ai = contextPackageManager.getApplicationInfo(this.mContext.getPackageName(), PackageManager.GET_META_DATA);
			final Bundle aBundle = ai.metaData;
			// Bundle.getString gives null for an absent key, and a null metaData bundle throws
			// NullPointerException here, which the second catch turns into null.
			value =  aBundle.getString(key);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
			value = null;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
			value = null;
		}
		return value;
	}

	/**
	 * Queues the acknowledgement on the pool; nothing happens when the client is not ready, and
	 * the result goes to the shared listener rather than to a callback here.
	 */
	public void acknowledgeUserPurchase(final AcknowledgePurchaseParams params) {

		Log.d(LOG_TAG, "acknowledgeUserPurchase:: acknowledging user purchase");

		Runnable acknowledgePurchaseRequest = () -> mBillingClient.acknowledgePurchase(params,
				mGooglePlayBillingListener);

		executeServiceRequest(acknowledgePurchaseRequest);
	}

	/**
	 * Check if subscriptions are supported for current client
	 */
	public boolean areSubscriptionsSupported()
	{
		// Asked synchronously of the client; any code other than OK counts as unsupported and is
		// logged.
		int response = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
		if (response != BillingClient.BillingResponseCode.OK)
		{
			Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + response);
		}
		return response == BillingClient.BillingResponseCode.OK;
	}

	public void consumeAsync(String payload)
	{
		try
		{
			String token;

			// Expects a JSON payload with string fields token and itemType, for example
			// {"token":"abc","itemType":"subs"}; a subscription is reported finished at once
			// without calling the client, and any other type is consumed on the pool with its
			// result going to the shared listener.
			Log.d(LOG_TAG, "Consuming products with payload=" + payload);
			JSONObject json = toJSONObject(payload);
			// A missing token or itemType throws JSONException, which the catch below reports to
			// the finish-purchase callback with diagnostics.
			token = json.getString("token");

			if (BillingClient.ProductType.SUBS.equals(json.getString("itemType")))
			{
				Log.d(LOG_TAG, "consumeAsync:: Item is of type SUBS. Returning success to c#.");
				Map<String, Object> purchaseData = new HashMap<>();
				purchaseData.put("token", token);
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, purchaseData);
				return;
			}

			// Readiness is checked here as well as in executeServiceRequest so an unready client
			// answers Unity with error 10010 instead of dropping the request without a reply.
			if (isReady())
			{
				Runnable consumeRequest = () -> {
					ConsumeParams consumeParams = ConsumeParams.newBuilder()
							.setPurchaseToken(token)
							.build();
					mBillingClient.consumeAsync(consumeParams, mGooglePlayBillingListener);
				};

				executeServiceRequest(consumeRequest);
			}
			else
			{
				UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, 10010, getDiagnostics());
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Exception occurred during purchase", e);
			UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, e, getDiagnostics());
		}
	}

	/**
	 * Ends the billing client connection if it is ready.
	 */
	public void destroy()
	{
		// Marks the service as disconnected before ending the connection, so a later successful
		// setup reports code 10012; when the client is not ready, endConnection is skipped and the
		// connected flag is left as it was.
		Log.d(LOG_TAG, "Destroying the billing client.");
		mDiagnosticServiceDisconnectedCalled = true;
		if(mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mDiagnosticIsServiceConnected = false;
		}
	}

	/**
	 * Verifies that the billing client is ready and enqueues
	 * the specified runnable to be run in a different thread.
	 */
	protected void executeServiceRequest(Runnable runnable)
	{
		// Requests made while not ready are dropped without any message, so callers that must
		// answer Unity test isReady themselves first. Queued runnables run on pool threads, and
		// their callbacks update shared fields such as the product lists and toggles.
		if (isReady())
		{
			// Add a new service request to the queue
			mExecutor.execute(runnable);
		}
	}

	public String getGooglePlayVersion()
	{
		try
		{
			// com.android.vending is the Play Store package. If it is not installed, or there is no
			// activity to ask, the version reads "unknown version".
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
			// The version name is handed to BillingUtils.isPlayStoreNewEnough by
			// getProductDetailsAsync and printed by getDiagnostics.
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException | NullPointerException ex)
		{
			return "unknown version";
		}
	}

	private boolean isPublicKeyEmpty()
	{
		// Null and zero length both count as empty; a key of spaces does not.
		return mPublicKey == null || mPublicKey.length() == 0;
	}

	public void getProductDetailsAsync(final String payloadFromC)
	{
		// Takes a JSON array of product ids, for example ["coins","vip"], and queries every id
		// both as an in-app product and as a subscription in two parallel requests; both results
		// are merged and sent once, when the second OK reply arrives. The client's PRODUCT_DETAILS
		// support chooses between the ProductDetails path and the SkuDetails path.
		Log.d(LOG_TAG, "getProductDetailsAsync:: payload = " + payloadFromC);

		// Only a null client is answered here; an unready client is caught later by
		// executeServiceRequest, which drops the queries.
		if (mBillingClient == null)
		{
			Log.d(LOG_TAG, "getProductDetailsAsync:: Billing client found to be null");
			UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10010, getDiagnostics());
			return;
		}

		String googlePlayVersion = getGooglePlayVersion();
		// A version judged too old sends error 10015 but does not return, so the queries still run
		// and may send their own reply as well.
		if(!BillingUtils.isPlayStoreNewEnough(googlePlayVersion)) {
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, 10015, "Google play store version " +googlePlayVersion +" is too old.");
		}

		try
		{
			Log.d(LOG_TAG, "getProductDetailsAsync:: Inside try block");
			final List<String> productIdsList = new ArrayList<>();
			JSONArray jsonArray = toJSONArray(payloadFromC);
			// Android's JSONArray.getString turns non-string elements into text, so an element 42
			// becomes the id "42".
			for( int i =0; i<jsonArray.length(); i++)
			{
				Log.d(LOG_TAG, "getProductDetailsAsync:: current product id: " + jsonArray.getString(i));
				productIdsList.add(jsonArray.getString(i));
			}

			// An empty array answers at once with a null products entry and leaves the lists from
			// the previous query in place.
			if (productIdsList.size() == 0)
			{
				Log.d(LOG_TAG, "getProductDetailsAsync: nothing to query");
				Map<String, Object> purchaseData = new HashMap<>();
				purchaseData.put("products", null);
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, purchaseData);
				return;
			}

			// Both lists are cleared before either request is queued, so items from an earlier
			// query cannot be bought while this one is in flight.
			mAvailableProducts.clear();
			mAvailableSkus.clear();

			// Checked on the calling thread; any code other than OK selects the SkuDetails
			// requests below.
			BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);

			Runnable queryInAppRequest = () -> {
				// Query the purchase async
				final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				params.setSkusList(productIdsList).setType(BillingClient.SkuType.INAPP);

				mBillingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(BillingResult billingResult,
															 List<SkuDetails> skuDetailsList) {

								int responseCode = billingResult.getResponseCode();
								if (responseCode == BillingClient.BillingResponseCode.OK) // success
								{
									JSONArray childJSONArray = new JSONArray();
									JSONObject childJSONObject = null;
									SkuDetails currentSkuDetails;

									Log.d(LOG_TAG,"getItemSkus:: Response OK.");

									// Both SkuDetails callbacks add into the same list, so on the
									// second reply the loop below converts the in-app and
									// subscription entries together; entries whose conversion
									// returns null are left out.
									mAvailableSkus.addAll(skuDetailsList);
									Iterator<SkuDetails> iterator = mAvailableSkus.iterator();

									while (iterator.hasNext()) {
										currentSkuDetails = iterator.next();
										childJSONObject = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
										Log.d(LOG_TAG,"getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
										if (childJSONObject != null) {
											childJSONArray.put(childJSONObject);
										}
									}

									Map<String, Object> purchaseData = new HashMap<>();
									purchaseData.put("products", childJSONArray);
									Log.d(LOG_TAG, "INAPP items = " + skuDetailsList.toString());

									// Whichever of the two replies comes second finds the flag
									// true, sends the merged array and resets it; for ids
									// ["coins"], if the subscription reply arrives first it sets
									// the flag, and this reply then sends coins together with any
									// subscription match.
									if (mQuerySkusComplete) {
										mQuerySkusComplete = false;
										Log.d(LOG_TAG, "getItemSkusquery::Inside queryInAppRequest. Request 2 out of 2. Available skus = " + mAvailableSkus.toString());
										UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, purchaseData);
									} else {
										mQuerySkusComplete = true;
										Log.d(LOG_TAG, "getItemSkus:: Inside queryInAppRequet. Request 1 out of 2. Items for INAPP = " + skuDetailsList.toString());
									}
								} else {
									// A failed reply sends its response code as an error and does
									// not touch the toggle.
									Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
									UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
								}
							}
						});
			};

			// Same as the in-app request except for the SUBS type and the way it flips the shared
			// toggle.
			Runnable querySubsRequest = () -> {
				final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				// Query the purchase async
				params.setSkusList(productIdsList).setType(BillingClient.SkuType.SUBS);
				mBillingClient.querySkuDetailsAsync(params.build(),
						new SkuDetailsResponseListener() {
							@Override
							public void onSkuDetailsResponse(BillingResult billingResult,
															 List<SkuDetails> skuDetailsList) {

								int responseCode = billingResult.getResponseCode();
								if (responseCode == BillingClient.BillingResponseCode.OK) // success
								{
									JSONArray childJSONArray = new JSONArray();
									JSONObject childJSONObject = null;
									SkuDetails currentSkuDetails;

									Log.d(LOG_TAG, "getItemSkus:: Response OK.");

									mAvailableSkus.addAll(skuDetailsList);
									Iterator<SkuDetails> iterator = mAvailableSkus.iterator();

									while (iterator.hasNext()) {
										currentSkuDetails = iterator.next();
										childJSONObject = BillingUtils.SkuDetailsToJSONObject(currentSkuDetails);
										Log.d(LOG_TAG, "getItemSkus: CurrentSkuDetails description =  " + currentSkuDetails.getDescription());
										if (childJSONObject != null) {
											childJSONArray.put(childJSONObject);
										}
									}

									Map<String, Object> purchaseData = new HashMap<>();
									purchaseData.put("products", childJSONArray);

									if (mQuerySkusComplete) {
										Log.d(LOG_TAG, "getItemSkus:: Inside querySubsRequest. Request 2 out of 2 finished. Available skus = " + mAvailableSkus.toString());
										UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, purchaseData);
									} else {
										Log.d(LOG_TAG, "getStemSkus:: Inside querySubsRequest. Request 1 out of 2 finished. Items for SUBS = " + skuDetailsList.toString());
									}
									// Flipping after the check matches the explicit sets in the
									// in-app callback: false becomes true on the first reply and
									// true becomes false on the second.
									mQuerySkusComplete = !mQuerySkusComplete;
								} else {
									Log.d(LOG_TAG, "getItemSkus:: Response not OK. responseCode = " + responseCode);
									UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
								}
							}
						});
			};

			//Only execute query via productDetails if play billing has implemented productDetails feature.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				// Both requests go to the pool together and may finish in either order, which is
				// why each callback goes by the shared toggle rather than by its own position.
				executeServiceRequest(queryInAppRequest);
				executeServiceRequest(querySubsRequest);
			} else {
				// Builds one query listing every id as an INAPP product; whatever the reply holds
				// is added to mAvailableProducts.
				Runnable queryInAppRequestAlt = () -> {

					final List<QueryProductDetailsParams.Product> productParamsList = new ArrayList<>();
					QueryProductDetailsParams.Product productParam;
					for (String productId : productIdsList) {
						productParam = QueryProductDetailsParams.Product.newBuilder()
								.setProductId(productId)
								.setProductType(BillingClient.ProductType.INAPP)
								.build();
						productParamsList.add(productParam);
					}

					QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
					params.setProductList(productParamsList);

					//Query Async
					mBillingClient.queryProductDetailsAsync(
							params.build(),
							(queryResult, productDetailsList) -> {
								int responseCode = queryResult.getResponseCode();
								if (responseCode == BillingClient.BillingResponseCode.OK) // success
								{
									Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");

									Log.d(LOG_TAG, "INAPP items = " + String.valueOf(productDetailsList));

									// Both ProductDetails callbacks add into mAvailableProducts,
									// and only the second OK reply converts the whole list and
									// sends it.
									mAvailableProducts.addAll(productDetailsList);

									if (mQueryProductsComplete)
									{
										Log.d(LOG_TAG, "getProductDetailsAsyncQuery::Inside queryInAppRequest. Request 2 out of 2. Available productIds = " + mAvailableProducts.toString());

										JSONArray childJSONArray = new JSONArray();
										JSONObject childJSONObject;
										ProductDetails currentProductDetails;
										Iterator<ProductDetails> iterator = mAvailableProducts.iterator();
										while (iterator.hasNext()) {
											currentProductDetails = iterator.next();
											childJSONObject = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
											Log.d(LOG_TAG, "getProductDetailsAsync: currentProductDetails description =  " + currentProductDetails.getDescription());
											if (childJSONObject != null) {
												childJSONArray.put(childJSONObject);
											}
										}

										Map<String, Object> purchaseData = new HashMap<>();
										purchaseData.put("products", childJSONArray);

										UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, purchaseData);
									}
									else
									{
										Log.d(LOG_TAG, "getProductDetailsAsync:: Inside queryInAppRequest. Request 1 out of 2. Items for INAPP = " + String.valueOf(productDetailsList));
									}
									// Flipped after the check, as in the SkuDetails subscription
									// callback, so the next query starts from false once both
									// replies were OK.
									mQueryProductsComplete = !mQueryProductsComplete;
								} else {
									Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);
									UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
								}
							}
					);
				};

				// Subscription counterpart of the in-app request; subscriptions found here need an
				// offer token when purchased.
				Runnable querySubsRequestAlt = () -> {

					final List<QueryProductDetailsParams.Product> productParamsList = new ArrayList<>();
					for (String productId : productIdsList) {
						QueryProductDetailsParams.Product productParam = QueryProductDetailsParams.Product.newBuilder()
								.setProductId(productId)
								.setProductType(BillingClient.ProductType.SUBS)
								.build();
						productParamsList.add(productParam);
					}

					QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
					params.setProductList(productParamsList);

					mBillingClient.queryProductDetailsAsync(
							params.build(),
							(queryResult, productDetailsList) -> {
								int responseCode = queryResult.getResponseCode();
								if (responseCode == BillingClient.BillingResponseCode.OK) // success
								{
									Log.d(LOG_TAG, "getProductDetailsAsync:: Response OK.");

									mAvailableProducts.addAll(productDetailsList);

									if (mQueryProductsComplete)
									{
										Log.d(LOG_TAG, "getProductDetailsAsync:: Inside querySubsRequest. Request 2 out of 2 finished. Available productIds = " + mAvailableProducts.toString());

										JSONArray childJSONArray = new JSONArray();
										JSONObject childJSONObject;
										ProductDetails currentProductDetails;
										Iterator<ProductDetails> iterator = mAvailableProducts.iterator();
										while (iterator.hasNext()) {
											currentProductDetails = iterator.next();
											childJSONObject = BillingUtils.ProductDetailsToJSONObject(currentProductDetails);
											Log.d(LOG_TAG, "getProductDetailsAsync: currentProductDetails description =  " + currentProductDetails.getDescription());
											if (childJSONObject != null) {
												childJSONArray.put(childJSONObject);
											}
										}

										Map<String, Object> purchaseData = new HashMap<>();
										purchaseData.put("products", childJSONArray);

										UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, purchaseData);
									} else {
										Log.d(LOG_TAG, "getProductDetailsAsync:: Inside querySubsRequest. Request 1 out of 2 finished. Items for SUBS = " + String.valueOf(productDetailsList));
									}
									mQueryProductsComplete = !mQueryProductsComplete;
								} else {
									Log.d(LOG_TAG, "getProductDetailsAsync:: Response not OK. responseCode = " + responseCode);
									UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, responseCode);
								}
							}
					);
				};

				executeServiceRequest(queryInAppRequestAlt);
				executeServiceRequest(querySubsRequestAlt);
			}
		}
		catch(Exception e)
		{
			// Exceptions thrown on the calling thread, such as a malformed JSON payload, are
			// reported with diagnostics; exceptions raised inside the queued runnables do not
			// reach this catch.
			Log.e(LOG_TAG, "getProductDetailsAsync::Inside catch block. Exception code = Exception occurred during purchase", e);
			UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPGetProductsCallback, e, getDiagnostics());
		}
	}

	/**
	 * Queries owned in-app purchases and then, when subscriptions are supported, owned
	 * subscriptions, and hands one combined result to the listener exactly once. The response code
	 * passed on is always that of the in-app query; a failed subscription query is only logged and
	 * its purchases are left out.
	 */
	private void getPurchasesResult(GetPurchaseResultListener listener) {
		final long startTime = System.currentTimeMillis();

		final QueryPurchasesParams inAppParams =
				QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

		mBillingClient.queryPurchasesAsync(
				inAppParams,
				(billingResult, purchasesList) -> {
					Log.i(LOG_TAG,
							"getPurchaseResultForPurchases::Querying purchases elapsed time: "
									+ (System.currentTimeMillis() - startTime) + "ms");
					// If there are subscriptions supported, we add subscription rows as well
					if (areSubscriptionsSupported()) {
						QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
								.setProductType(BillingClient.ProductType.SUBS)
								.build();
						mBillingClient.queryPurchasesAsync(
								subsParams,
								(subsBillingResult, subscriptionsPurchaseList) -> {
									Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying purchases and "
											+ "subscriptions elapsed time: "
											+ (System.currentTimeMillis() - startTime) + "ms");

									Log.i(LOG_TAG, "getPurchaseResultForPurchases::Querying subscriptions "
											+ "result code: "
											+ subsBillingResult.getResponseCode());

									if (subsBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
										// Appends to the list returned by the in-app query, so
										// both kinds of purchase travel in one list.
										purchasesList.addAll(subscriptionsPurchaseList);
									} else {
										Log.e(LOG_TAG,"getPurchaseResultForPurchases::Got an error response trying to query subscription purchases. Response code = " + subsBillingResult.getResponseCode());
									}
									listener.onGetPurchaseResultResponse(new PurchasesResult(
											billingResult.getResponseCode(), purchasesList));
								});
					} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.i(LOG_TAG,
								"getPurchaseResultForPurchases::Skipped subscription purchases query "
										+ "since they are not supported");
						listener.onGetPurchaseResultResponse(new PurchasesResult(
								billingResult.getResponseCode(), purchasesList));
					} else {
						Log.w(LOG_TAG,"getPurchaseResultForPurchases:: Got an error response code: " + billingResult.getResponseCode());
						listener.onGetPurchaseResultResponse(new PurchasesResult(
								billingResult.getResponseCode(), purchasesList));
					}
				});
	}

	/**
	 * Case-insensitive lookup of a queried product by id; it returns null for an empty list or no
	 * match, and purchase answers null with error 5.
	 */
	private ProductDetails getProductDetailsFromList(List<ProductDetails> productList, String productId) {
		if (productList.isEmpty()) {
			return null;
		}
		for (ProductDetails current : productList) {
			if (current.getProductId().equalsIgnoreCase(productId)) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive lookup of a queried SKU by id, with the same null results for an empty list
	 * or no match.
	 */
	private SkuDetails getSkuDetailsFromList(List<SkuDetails> skuList, String productId) {
		if (skuList.isEmpty()) {
			return null;
		}
		for (SkuDetails current : skuList) {
			if (current.getSku().equalsIgnoreCase(productId)) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Runs the purchase query on the pool and passes the combined result to
	 * onQueryPurchasesFinished, which hands a successful result to the listener's
	 * processPurchases.
	 */
	public void getPurchases() {
		executeServiceRequest(() ->
				getPurchasesResult(GooglePlayBillingBridge.this::onQueryPurchasesFinished));
	}

	/**
	 * Package-private setter that replaces the client used by every later call; the diagnostic
	 * flags are left as they are.
	 */
	void setBillingClient(BillingClient billingClient) {
		mBillingClient = billingClient;
	}

	/**
	 * Pairs a response code with a purchase list, carrying the combined query result from
	 * getPurchasesResult to its listener.
	 */
	private static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchasesList;
		public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
			this.responseCode = responseCode;
			this.purchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}

	/**
	 * Callback that getPurchasesResult invokes once per call, on each of its three branches.
	 */
	private interface GetPurchaseResultListener {
		void onGetPurchaseResultResponse(PurchasesResult result);
	}

	/**
	 * Parses the payload as a JSON object; malformed text throws JSONException, which consumeAsync
	 * and purchase catch and report.
	 */
	JSONObject toJSONObject(String payload) throws JSONException
	{
		return new JSONObject(payload);
	}

	/**
	 * Parses the payload as a JSON array; getProductDetailsAsync catches the JSONException thrown
	 * by malformed text.
	 */
	JSONArray toJSONArray(String payload) throws JSONException
	{
		return new JSONArray(payload);
	}

	/**
	 * Connects the client and reports the outcome to the initialization callback; when already
	 * connected it resends the success message instead of connecting again.
	 */
	public void startServiceConnection() {
		// Don't rerun service connection if initial parameters are bad.
		if (mInitializationParametersInvalid) {
			Log.e(LOG_TAG, "Either gameObjectName is null or there is no activity present. "
					+ "startServiceConnection failed.");
			return;
		}

		if (isReady()) {
			Log.i(LOG_TAG, "Service is already connected. Attempting to send "
					+ "sendInitializationMessage()");
			sendInitializationMessage();
			return;
		}
		// Setup results arrive later through this listener; a failed setup only sends its response
		// code as an error.
		mBillingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingServiceDisconnected() {
				// Records and logs the disconnect with code 10011; no reconnection is started
				// here, so a new startServiceConnection call is needed to connect again.
				mDiagnosticIsServiceConnected = false;
				mDiagnosticServiceDisconnectedCalled = true;
				UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10011, getDiagnostics());
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				int responseCode = billingResult.getResponseCode();
				Log.d(LOG_TAG, "Setup finished. Response code: " + responseCode);
				mDiagnosticServiceConnectedCalled = true;
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					mDiagnosticIsServiceConnected = true;
					Log.d(LOG_TAG, "Setup successful. Billing Response OK. Calling sendInitializationMessage().");
					sendInitializationMessage();

					// Codes 10012 and 10013 tell a reconnection after a disconnect or destroy
					// apart from a first connection; clearing the flag makes only the first setup
					// after it report 10012.
					if(mDiagnosticServiceDisconnectedCalled) {
						UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10012, getDiagnostics());
						mDiagnosticServiceDisconnectedCalled = false;
					} else {
						UnityHelper.UnitySendLogMessage(mGameObjectName, mBillingUtils.OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10013, getDiagnostics());
					}
				} else {
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, responseCode);
				}
				mBillingClientResponseCode = responseCode;
			}
		});
	}

	/**
	 * Reports success with no data when the client is ready and error 10003 otherwise; unlike
	 * isReady it does not look at the invalid-parameter flag.
	 */
	private void sendInitializationMessage()
	{
		if(mBillingClient != null && mBillingClient.isReady()) {
			Log.d(LOG_TAG, "'INAPP' purchase is supported = true");
			UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, null);
		} else {
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPInitializationCallback, 10003, "Billing is not supported.");
		}
	}

	public void purchase(String payload, String oldSku, String prorationMode)
	{
		// Checked before readiness, so a missing key gives error 5 even when the client is not
		// connected.
		if (isPublicKeyEmpty())
		{
			Log.d(LOG_TAG, "purchase:: Inside purchase. Public key is empty or null.");
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5, "Google Public Key is either null or empty.");
			return;
		}

		Log.d(LOG_TAG, "purchase:: Initializing purchase flow.");

		// Checked here so an unready client gets error 10010 with diagnostics instead of being
		// dropped silently by executeServiceRequest.
		if (!isReady()) {
			Log.d(LOG_TAG, "purchase:: Aborting purchase flow. Billing Client is null.");
			UnityHelper.UnitySendErrorWithDiagnostics(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10010, getDiagnostics());
			return;
		}

		Runnable purchaseRequest = () -> {
			try
			{
				JSONObject json = toJSONObject(payload);
				// Both fields are required; a missing one throws and is reported by the catch
				// block as a native exception.
				String sku = json.getString("product_id");
				String developerPayload = json.getString("request_id");

				Log.d(LOG_TAG, "purchase:: Inside try block.");

				// launchBillingFlow needs an Activity, so the Unity activity is read when the
				// request runs on the pool thread.
				Activity theActivity = UnityPlayer.currentActivity;

				Intent currentIntent = new Intent();
				theActivity.setIntent(currentIntent);
				BillingFlowParams purchaseParams = null;

				// The same feature check as in getProductDetailsAsync picks the list to search, so
				// an item is found only when both calls took the same path.
				BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);

				//Only execute purchase via productDetails if play billing has implemented productDetails feature.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					SkuDetails skuDetails = getSkuDetailsFromList(mAvailableSkus, sku);
					if (skuDetails == null) {
						Log.d(LOG_TAG, "purchase:: Inside try block. Skudetails is null. Something went wrong creating instance of Skudetails");
						UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5);
						return;
					}

					purchaseParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetails)
							.setObfuscatedAccountId(developerPayload)
							.build();
				} else {
					ProductDetails productDetails = getProductDetailsFromList(mAvailableProducts, sku);
					if (productDetails == null) {
						Log.d(LOG_TAG, "purchase:: Inside try block. ProductDetails is null. Something went wrong creating instance of ProductDetails");
						UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 5);
						return;
					}

					BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
							BillingFlowParams.ProductDetailsParams.newBuilder()
									.setProductDetails(productDetails);

					// Subscriptions need an offer token; in-app products are launched with their
					// details alone.
					if (productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)) {
						// the first subscription offer is used
						int selectedOfferIndex = 0;

						// A null offer list stops the purchase with error 10000, while an empty
						// list throws at get(0) and is reported by the catch block.
						if (productDetails.getSubscriptionOfferDetails() != null) {
							productDetailsParamsBuilder.setOfferToken(
									productDetails.getSubscriptionOfferDetails().get(selectedOfferIndex)
											.getOfferToken());
						} else {
							UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, 10000, "Could not find any subscription offers for product: " + sku);
							return;
						}
					}

					purchaseParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(Collections.singletonList(
									productDetailsParamsBuilder.build()))
							.setObfuscatedAccountId(developerPayload)
							.build();
				}

				int response = mBillingClient.launchBillingFlow(theActivity, purchaseParams).getResponseCode();
				Log.d(LOG_TAG, "purchase:: Inside try block after launchBillingFlow. Response code = " + response);

				// Only a failed launch is reported here. The outcome of a launched flow reaches the
				// listener set on the client in the constructor.
				if (response != BillingClient.BillingResponseCode.OK) {
					UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, response);
				}
			}
			catch(Exception e)
			{
				Log.d(LOG_TAG, "purchase:: Inside catch block");
				Log.e(LOG_TAG, "Exception occurred during purchase", e);
				UnityHelper.UnitySendNativeException(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, e, getDiagnostics());
			}
		};

		executeServiceRequest(purchaseRequest);
	}

	/**
	 * Builds a one-line state summary for logs and error replies; each call asks the client for
	 * subscription support and the package manager for the store version. The subscription entry
	 * prints the BillingResult object itself rather than a response code.
	 */
	private String getDiagnostics() {
		boolean billingClientIsNull = mBillingClient == null;
		return "[" + "onServiceConnected invoked: " + mDiagnosticServiceConnectedCalled + ", onServiceDisconnected invoked: " + mDiagnosticServiceDisconnectedCalled + ", serviceConnected: " + mDiagnosticIsServiceConnected + ", initializationParametersInvalid: " + mInitializationParametersInvalid + ", subscription supported check: " + (billingClientIsNull ? false :  mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) + ", Billing client is null: " + billingClientIsNull + ", Billing client is ready: " + (billingClientIsNull ? false :  mBillingClient.isReady() ) + ", "
				+ "Google play store version: " + getGooglePlayVersion() + "]";
	}

	/**
	 * Restores owned purchases: receipts map each purchase signature to its original JSON, and
	 * RESPONSE_CODE carries the query's code; both the success and the error reply include the
	 * receipts gathered.
	 */
	public void reclaim() {
		executeServiceRequest(() -> getPurchasesResult(purchaseResult -> {
			Map<String, Object> purchaseData = new HashMap<>();
			purchaseData.put("RESPONSE_CODE", purchaseResult.getResponseCode());
			Map<String, String> receipts = new HashMap<>();

			for (Purchase purchase : purchaseResult.getPurchasesList()) {
				// Keyed by signature, so two purchases with the same signature leave only the
				// later one in the map.
				receipts.put(purchase.getSignature(), purchase.getOriginalJson());
			}

			purchaseData.put("receipts", receipts);

			if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, purchaseData);
			} else {
				UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPRestorePurchaseCallback, purchaseResult.getResponseCode(), purchaseData);
			}
		}));
	}

	/**
	 * Any code other than OK goes to the purchase callback with no_transaction set; an OK result
	 * passes its purchase list to the listener's processPurchases with code OK.
	 */
	private void onQueryPurchasesFinished(PurchasesResult result)
	{
		// Have we been disposed of in the meantime? If so, or bad result code, then quit.
		if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.w(LOG_TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
			Map<String, Object> purchaseData = new HashMap<>();
			purchaseData.put("no_transaction", true);
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, result.getResponseCode(), purchaseData);
			return;
		}

		Log.d(LOG_TAG, "Query inventory was successful.");
		mGooglePlayBillingListener.processPurchases(BillingClient.BillingResponseCode.OK, result.getPurchasesList());
	}
}
