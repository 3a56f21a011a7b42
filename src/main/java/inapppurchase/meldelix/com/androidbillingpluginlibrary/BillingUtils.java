package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {

	private static final String LOG_TAG = "GooglePlayBilling";

	/**
	 * The oldest major Play Store version the plug-in treats as new enough.
	 */
	private static final int MIN_PLAY_STORE_MAJOR_VERSION = 8;

	// The leading number of a Play Store version name such as "40.1.17-31 [0] [PR] 612345678"
	private static final Pattern MAJOR_VERSION = Pattern.compile("^\\d+");

	// Names of the methods on the Unity game object that receive each kind of message
	public final String OnIAPInitializationCallback;
	public final String OnIAPGetProductsCallback;
	public final String OnIAPPurchaseCallback;
	public final String OnIAPFinishPurchaseCallback;
	public final String OnIAPRestorePurchaseCallback;
	public final String OnIAPAcknowledgePurchaseCallback;
	public final String OnIAPNativeLogCallback;

	/**
	 * Each callback name is the callbacks class name, an underscore and the callback, e.g.
	 * "GooglePlayCallbacks_OnIAPPurchase".
	 * @param callbacksClassName Name of the Unity class that receives the messages
	 */
	public BillingUtils(String callbacksClassName)
	{
		String prefix = callbacksClassName + "_";
		OnIAPInitializationCallback = prefix + "OnIAPInitialization";
		OnIAPGetProductsCallback = prefix + "OnIAPGetProducts";
		OnIAPPurchaseCallback = prefix + "OnIAPPurchase";
		OnIAPFinishPurchaseCallback = prefix + "OnIAPFinishPurchase";
		OnIAPRestorePurchaseCallback = prefix + "OnIAPRestorePurchase";
		OnIAPAcknowledgePurchaseCallback = prefix + "OnIAPAcknowledgePurchase";
		OnIAPNativeLogCallback = prefix + "OnIAPNativeLog";
	}

	/**
	 * True when the version name starts with a major version of at least 8. A null or unreadable
	 * name, such as "unknown version", is not new enough.
	 */
	public static boolean isPlayStoreNewEnough(String version)
	{
		Matcher matcher = MAJOR_VERSION.matcher(version == null ? "" : version);
		return matcher.find() && Integer.parseInt(matcher.group()) >= MIN_PLAY_STORE_MAJOR_VERSION;
	}

	/**
	 * The product as Unity reads it: productId, type, title, description, price,
	 * price_amount_micros, price_currency_code and, for a subscription, subscriptionPeriod.
	 * Returns null if the JSON cannot be built.
	 */
	public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails)
	{
		String subscriptionPeriod = BillingClient.SkuType.SUBS.equals(skuDetails.getType()) ? skuDetails.getSubscriptionPeriod() : null;
		return toJSONObject(skuDetails.getSku(), skuDetails.getType(), skuDetails.getTitle(), skuDetails.getDescription(),
				skuDetails.getPrice(), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), subscriptionPeriod);
	}

	/**
	 * The same JSON as SkuDetailsToJSONObject. A subscription is priced by the recurring (last)
	 * pricing phase of its first offer, the offer that purchase() buys. Returns null for a
	 * subscription without offers or if the JSON cannot be built.
	 */
	public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetails)
	{
		if (!BillingClient.ProductType.SUBS.equals(productDetails.getProductType()))
		{
			ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
			return toJSONObject(productDetails.getProductId(), productDetails.getProductType(), productDetails.getTitle(), productDetails.getDescription(),
					offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode(), null);
		}
		List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
		if (offers == null || offers.isEmpty())
		{
			Log.w(LOG_TAG, "ProductDetailsToJSONObject:: no offers for subscription " + productDetails.getProductId());
			return null;
		}
		List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
		ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
		return toJSONObject(productDetails.getProductId(), productDetails.getProductType(), productDetails.getTitle(), productDetails.getDescription(),
				recurring.getFormattedPrice(), recurring.getPriceAmountMicros(), recurring.getPriceCurrencyCode(), recurring.getBillingPeriod());
	}

	/**
	 * Leaves out subscriptionPeriod when it is null.
	 */
	private static JSONObject toJSONObject(String productId, String type, String title, String description,
			String price, long priceAmountMicros, String priceCurrencyCode, String subscriptionPeriod)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("productId", productId);
			json.put("type", type);
			json.put("title", title);
			json.put("description", description);
			json.put("price", price);
			json.put("price_amount_micros", priceAmountMicros);
			json.put("price_currency_code", priceCurrencyCode);
			json.put("subscriptionPeriod", subscriptionPeriod);
			return json;
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "toJSONObject:: failed for " + productId, e);
			return null;
		}
	}
}
