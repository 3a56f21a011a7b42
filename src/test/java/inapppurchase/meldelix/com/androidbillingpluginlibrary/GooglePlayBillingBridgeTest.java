/*
 * Exercises GooglePlayBillingBridge against a scriptable BillingClient. Each test builds a fresh
 * activity with a Play Store package installed and resets the client to one in-app product and one
 * subscription. It reads the results as JSON messages sent through UnityPlayer to the IAPManager
 * game object, under callback names held by BillingUtils. Purchases are signed with an RSA key
 * pair generated once per class, and bridges get its public key so they can tell signed purchases
 * from forged ones. A test polls for asynchronous results with await; where it reads messages
 * right after a call, that result has already been sent.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingBridgeTest {

	/**
	 * Only messages for this game object are read back, so bridges sending elsewhere go
	 * unobserved.
	 */
	private static final String GAME_OBJECT = "IAPManager";
	/**
	 * Built from the same string the bridges get as their third argument, so its fields name the
	 * callbacks those bridges use.
	 */
	private static final BillingUtils CALLBACKS = new BillingUtils("GooglePlayCallbacks");
	/**
	 * JSON array of both registered product ids, the form getProductDetailsAsync takes.
	 */
	private static final String PRODUCT_IDS = "[\"gems_100\",\"vip_month\"]";

	/**
	 * Static so the 2048-bit key pair is generated once and reused by every test of the class.
	 */
	private static KeyPair sKeys;
	private String mPublicKey;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception
	{
		if (sKeys == null)
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			sKeys = generator.generateKeyPair();
		}
		// The bridge gets the public key as base64 of its X.509 encoding.
		mPublicKey = Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());

		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo playStore = new PackageInfo();
		playStore.packageName = "com.android.vending";
		// playStoreVersionRule treats this version as new enough, and failed calls quote it in
		// their diagnostics.
		playStore.versionName = "40.1.17-31 [0] [PR] 612345678";
		shadowOf(mActivity.getPackageManager()).installPackage(playStore);
		UnityPlayer.currentActivity = mActivity;
		// Reads by index would see messages from earlier tests, so these are cleared before each
		// test.
		UnityPlayer.clearMessages();

		BillingClient.reset();
		// Prices are in micros: 990000 shows as $0.99 and 4990000 as $4.99 in the product JSON
		// checked below.
		BillingClient.registerInAppProduct("gems_100", "100 Gems", "A pile of gems", 990000, "USD");
		BillingClient.registerSubscription("vip_month", "VIP", "Monthly pass", 4990000, "USD", "P1M", "vip-base");
	}

	@Test
	public void startServiceConnection() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		// connectedBridge has already started the connection once, so one initialization message
		// and one native log entry are present.
		assertTrue(messages(CALLBACKS.OnIAPInitializationCallback).get(0).getBoolean("success"));
		assertEquals(10013, messages(CALLBACKS.OnIAPNativeLogCallback).get(0).getInt("code"));

		// A second start adds another initialization message but no further native log entry.
		bridge.startServiceConnection();
		assertEquals(2, messages(CALLBACKS.OnIAPInitializationCallback).size());
		assertEquals(1, messages(CALLBACKS.OnIAPNativeLogCallback).size());

		UnityPlayer.clearMessages();
		// With an empty game object name the bridge sends nothing at all and reports subscriptions
		// as unsupported.
		GooglePlayBillingBridge unnamed = new GooglePlayBillingBridge("", mPublicKey, "GooglePlayCallbacks");
		unnamed.startServiceConnection();
		assertTrue(UnityPlayer.getMessages().isEmpty());
		assertFalse(unnamed.areSubscriptionsSupported());

		// With no activity, requests are refused as not ready (10010)
		UnityPlayer.currentActivity = null;
		new GooglePlayBillingBridge(GAME_OBJECT, mPublicKey, "GooglePlayCallbacks").purchase(purchasePayload("gems_100"), null, null);
		assertEquals(10010, messages(CALLBACKS.OnIAPPurchaseCallback).get(0).getInt("code"));
	}

	@Test
	public void getProductDetailsAsync() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		bridge.getProductDetailsAsync(PRODUCT_IDS);
		// Both products come in a single message in no fixed order, hence the comparison as sets.
		List<JSONObject> results = await(CALLBACKS.OnIAPGetProductsCallback, 1);
		assertEquals(1, results.size());
		JSONArray products = results.get(0).getJSONObject("data").getJSONArray("products");
		assertEquals(new HashSet<>(Arrays.asList("gems_100", "vip_month")),
				new HashSet<>(Arrays.asList(products.getJSONObject(0).getString("productId"), products.getJSONObject(1).getString("productId"))));

		// An empty id list succeeds, with products null rather than an empty array.
		bridge.getProductDetailsAsync("[]");
		JSONObject empty = messages(CALLBACKS.OnIAPGetProductsCallback).get(1);
		assertTrue(empty.getBoolean("success"));
		assertTrue(empty.getJSONObject("data").isNull("products"));

		// Unparsable input is reported with the exception class name and with diagnostics quoting
		// the Play Store version from setUp.
		bridge.getProductDetailsAsync("not json");
		JSONObject failed = messages(CALLBACKS.OnIAPGetProductsCallback).get(2);
		assertEquals("org.json.JSONException", failed.getString("exception"));
		assertTrue(failed.getString("diagnostics").contains("Google play store version: 40.1.17-31"));
	}

	@Test
	public void purchase() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		bridge.getProductDetailsAsync(PRODUCT_IDS);
		// Purchases start only after the product details have come back.
		await(CALLBACKS.OnIAPGetProductsCallback, 1);

		bridge.purchase(purchasePayload("gems_100"), null, null);
		bridge.purchase(purchasePayload("vip_month"), null, null);
		bridge.purchase(purchasePayload("coins_5"), null, null);
		List<JSONObject> results = await(CALLBACKS.OnIAPPurchaseCallback, 3);
		List<Integer> codes = new ArrayList<>();
		for (JSONObject result : results)
		{
			assertFalse(result.getBoolean("success"));
			codes.add(result.getInt("code"));
		}
		// The results may arrive in any order, so the codes are sorted; the expected list is
		// ascending.
		Collections.sort(codes);
		// Both listed products end unpaid (USER_CANCELED); the unlisted one is refused with 5
		assertEquals(Arrays.asList(BillingClient.BillingResponseCode.USER_CANCELED, BillingClient.BillingResponseCode.USER_CANCELED, 5), codes);

		UnityPlayer.clearMessages();
		// An empty public key is refused before any purchase flow, with code 5 and the message
		// checked below.
		new GooglePlayBillingBridge(GAME_OBJECT, "", "GooglePlayCallbacks").purchase(purchasePayload("gems_100"), null, null);
		JSONObject noKey = messages(CALLBACKS.OnIAPPurchaseCallback).get(0);
		assertEquals(5, noKey.getInt("code"));
		assertEquals("Google Public Key is either null or empty.", noKey.getString("message"));
	}

	@Test
	public void consumeAsync() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		// A subscription is reported finished at once, though no purchase with that token was
		// added.
		bridge.consumeAsync("{\"token\":\"vip-token\",\"itemType\":\"subs\"}");
		JSONObject subs = messages(CALLBACKS.OnIAPFinishPurchaseCallback).get(0);
		assertTrue(subs.getBoolean("success"));
		assertEquals("vip-token", subs.getJSONObject("data").getString("token"));

		BillingClient.addPurchase(signedPurchase("gems_100", "gem-token"));
		// An in-app item needs a purchase with that token in the client; its result comes
		// asynchronously as the second finish message.
		bridge.consumeAsync("{\"token\":\"gem-token\",\"itemType\":\"inapp\"}");
		JSONObject gems = await(CALLBACKS.OnIAPFinishPurchaseCallback, 2).get(1);
		assertTrue(gems.getBoolean("success"));
		assertEquals("gem-token", gems.getJSONObject("data").getString("token"));
	}

	@Test
	public void getPurchasesAndReclaimWithNoPurchases() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		bridge.getPurchases();
		// With no purchases the result has success false, yet code OK and no_transaction true in
		// its data.
		JSONObject none = await(CALLBACKS.OnIAPPurchaseCallback, 1).get(0);
		assertFalse(none.getBoolean("success"));
		assertEquals(BillingClient.BillingResponseCode.OK, none.getInt("code"));
		assertTrue(none.getJSONObject("data").getBoolean("no_transaction"));

		// reclaim still succeeds, with response code 0 and an empty receipts object.
		bridge.reclaim();
		JSONObject restored = await(CALLBACKS.OnIAPRestorePurchaseCallback, 1).get(0);
		assertTrue(restored.getBoolean("success"));
		assertEquals(0, restored.getJSONObject("data").getInt("RESPONSE_CODE"));
		assertEquals(0, restored.getJSONObject("data").getJSONObject("receipts").length());
	}

	@Test
	public void acknowledgeUserPurchase() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		BillingClient.addPurchase(signedPurchase("vip_month", "vip-token"));
		bridge.acknowledgeUserPurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken("vip-token").build());
		assertTrue(await(CALLBACKS.OnIAPAcknowledgePurchaseCallback, 1).get(0).getBoolean("success"));
	}

	@Test
	public void onlyPurchasesSignedWithTheKeyAreReported() throws Exception
	{
		GooglePlayBillingBridge bridge = connectedBridge();
		Purchase signed = signedPurchase("gems_100", "good-token");
		// The signature of another purchase's JSON
		Purchase forged = new Purchase(purchaseJson("gems_100", "forged-token"), signed.getSignature());
		BillingClient.addPurchase(signed);
		BillingClient.addPurchase(forged);

		bridge.getPurchases();
		// The signed purchase is reported first with its JSON, signature and PURCHASED state; the
		// forged one comes second as ERROR_INVALID_SIGNATURE.
		List<JSONObject> results = await(CALLBACKS.OnIAPPurchaseCallback, 2);
		JSONObject reported = results.get(0).getJSONObject("data");
		assertEquals(signed.getOriginalJson(), reported.getString(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_DATA));
		assertEquals(signed.getSignature(), reported.getString(GooglePlayBillingBridge.KEY_INAPP_DATA_SIGNATURE));
		assertEquals(Purchase.PurchaseState.PURCHASED, reported.getInt(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_STATE));
		assertEquals(GooglePlayBillingListener.ERROR_INVALID_SIGNATURE, results.get(1).getInt("code"));
	}

	@Test
	public void productJsonIsTheSameFromBothQueryApis() throws Exception
	{
		// A client with a GooglePlayBillingListener and no bridge, so both query APIs can be
		// called side by side.
		BillingClient client = BillingClient.newBuilder(mActivity)
				.setListener(new GooglePlayBillingListener(null, GAME_OBJECT, mPublicKey, CALLBACKS))
				.enablePendingPurchases()
				.build();
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {}

			@Override
			public void onBillingServiceDisconnected() {}
		});
		// Each case holds the product id, its type and the JSON both converters must produce; only
		// the subscription adds subscriptionPeriod.
		String[][] cases = {
				{"gems_100", BillingClient.ProductType.INAPP, "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"description\":\"A pile of gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"},
				{"vip_month", BillingClient.ProductType.SUBS, "{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"Monthly pass\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\"}"}};
		for (String[] c : cases)
		{
			List<ProductDetails> products = new ArrayList<>();
			client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
					.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(c[0]).setProductType(c[1]).build()))
					.build(), (result, list) -> products.addAll(list));
			List<SkuDetails> skus = new ArrayList<>();
			client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(c[0])).setType(c[1]).build(),
					(result, list) -> skus.addAll(list));
			assertEquals(c[2], BillingUtils.ProductDetailsToJSONObject(products.get(0)).toString());
			assertEquals(c[2], BillingUtils.SkuDetailsToJSONObject(skus.get(0)).toString());
		}
	}

	@Test
	public void playStoreVersionRule()
	{
		// A version with suffixes passes; an older version and an unparsable string fail.
		assertTrue(BillingUtils.isPlayStoreNewEnough("40.1.17-31 [0] [PR] 612345678"));
		assertFalse(BillingUtils.isPlayStoreNewEnough("7.9.12"));
		assertFalse(BillingUtils.isPlayStoreNewEnough("unknown version"));
	}

	private GooglePlayBillingBridge connectedBridge()
	{
		// Every test starts here, so the bridge has sent its initialization messages before the
		// test acts.
		GooglePlayBillingBridge bridge = new GooglePlayBillingBridge(GAME_OBJECT, mPublicKey, "GooglePlayCallbacks");
		bridge.startServiceConnection();
		return bridge;
	}

	private static String purchasePayload(String productId)
	{
		// The request the bridge's purchase takes: the product id plus a request id.
		return "{\"product_id\":\"" + productId + "\",\"request_id\":\"player-1\"}";
	}

	private static String purchaseJson(String productId, String token)
	{
		// The token is what tells these purchases apart; orderId and purchaseState are the same in
		// every one.
		return "{\"orderId\":\"GPA.0001\",\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
	}

	private Purchase signedPurchase(String productId, String token) throws Exception
	{
		String json = purchaseJson(productId, token);
		// A purchase signed this way, SHA1withRSA over the UTF-8 JSON and then base64, passes the
		// bridge's check, as onlyPurchasesSignedWithTheKeyAreReported shows.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(sKeys.getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
	}

	private static List<JSONObject> messages(String callback) throws Exception
	{
		List<JSONObject> found = new ArrayList<>();
		for (String[] message : UnityPlayer.getMessages())
		{
			// Index 0 is the game object, 1 the callback name and 2 the JSON payload.
			if (GAME_OBJECT.equals(message[0]) && callback.equals(message[1]))
			{
				found.add(new JSONObject(message[2]));
			}
		}
		return found;
	}

	/**
	 * Polls for up to five seconds until the callback has at least count messages.
	 */
	private static List<JSONObject> await(String callback, int count) throws Exception
	{
		// Polls every 10 ms for up to 5 seconds, stopping once count messages are present.
		long deadline = System.currentTimeMillis() + 5000;
		List<JSONObject> found = messages(callback);
		while (found.size() < count && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
			found = messages(callback);
		}
		// The count must match exactly, so this fails both when the wait ran out short and when
		// more messages arrived than expected.
		assertEquals(count, found.size());
		return found;
	}
}
