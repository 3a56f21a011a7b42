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
	 * The oldest Play Store version the plug-in treats as new enough.
	 */
	private static final int[] MIN_PLAY_STORE_VERSION = {8, 0, 0};

	// The leading dotted numbers of a Play Store version name such as "40.1.17-31 [0] [PR] 612345678"
	private static final Pattern VERSION_NUMBERS = Pattern.compile("^(\\d+(?:\\.\\d+)*)");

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
	 * "GooglePlayCallbacks_OnIAPPurchase". With no class name the callback name stands alone.
	 * @param callbacksClassName Name of the Unity class that receives the messages
	 */
	public BillingUtils(String callbacksClassName)
	{
		String prefix = (callbacksClassName == null || callbacksClassName.length() == 0) ? "" : callbacksClassName + "_";
		OnIAPInitializationCallback = prefix + "OnIAPInitialization";
		OnIAPGetProductsCallback = prefix + "OnIAPGetProducts";
		OnIAPPurchaseCallback = prefix + "OnIAPPurchase";
		OnIAPFinishPurchaseCallback = prefix + "OnIAPFinishPurchase";
		OnIAPRestorePurchaseCallback = prefix + "OnIAPRestorePurchase";
		OnIAPAcknowledgePurchaseCallback = prefix + "OnIAPAcknowledgePurchase";
		OnIAPNativeLogCallback = prefix + "OnIAPNativeLog";
	}

	/**
	 * Compares the leading dotted numbers of the version name with the minimum, number by number
	 * (a missing number counts as 0). A null or unreadable name, such as "unknown version", is not
	 * new enough.
	 */
	public static boolean isPlayStoreNewEnough(String version)
	{
		if (version == null)
		{
			return false;
		}
		Matcher matcher = VERSION_NUMBERS.matcher(version.trim());
		if (!matcher.find())
		{
			Log.w(LOG_TAG, "isPlayStoreNewEnough:: cannot read Play Store version " + version);
			return false;
		}
		String[] parts = matcher.group(1).split("\\.");
		for (int i = 0; i < Math.max(parts.length, MIN_PLAY_STORE_VERSION.length); i++)
		{
			int part;
			try
			{
				part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			}
			catch (NumberFormatException e)
			{
				// Too many digits for an int: far newer than any minimum.
				return true;
			}
			int min = i < MIN_PLAY_STORE_VERSION.length ? MIN_PLAY_STORE_VERSION[i] : 0;
			if (part != min)
			{
				return part > min;
			}
		}
		return true;
	}

	/**
	 * The product as Unity reads it: productId, type, title, description, price,
	 * price_amount_micros, price_currency_code and, for a subscription, subscriptionPeriod.
	 * Returns null if the JSON cannot be built.
	 */
	public static JSONObject SkuDetailsToJSONObject(SkuDetails skuDetails)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("productId", skuDetails.getSku());
			json.put("type", skuDetails.getType());
			json.put("title", skuDetails.getTitle());
			json.put("description", skuDetails.getDescription());
			json.put("price", skuDetails.getPrice());
			json.put("price_amount_micros", skuDetails.getPriceAmountMicros());
			json.put("price_currency_code", skuDetails.getPriceCurrencyCode());
			if (BillingClient.SkuType.SUBS.equals(skuDetails.getType()))
			{
				json.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
			}
			return json;
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "SkuDetailsToJSONObject:: failed for " + skuDetails.getSku(), e);
			return null;
		}
	}

	/**
	 * The same JSON as SkuDetailsToJSONObject. A subscription is priced by the recurring (last)
	 * pricing phase of its first offer, the offer that purchase() buys. Returns null for a
	 * product without a price (a subscription without offers) or if the JSON cannot be built.
	 */
	public static JSONObject ProductDetailsToJSONObject(ProductDetails productDetails)
	{
		String formattedPrice;
		long priceAmountMicros;
		String priceCurrencyCode;
		String subscriptionPeriod = null;

		if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType()))
		{
			List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
			if (offers == null || offers.isEmpty())
			{
				Log.w(LOG_TAG, "ProductDetailsToJSONObject:: no offers for subscription " + productDetails.getProductId());
				return null;
			}
			List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
			if (phases.isEmpty())
			{
				Log.w(LOG_TAG, "ProductDetailsToJSONObject:: no pricing phases for subscription " + productDetails.getProductId());
				return null;
			}
			ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
			formattedPrice = recurring.getFormattedPrice();
			priceAmountMicros = recurring.getPriceAmountMicros();
			priceCurrencyCode = recurring.getPriceCurrencyCode();
			subscriptionPeriod = recurring.getBillingPeriod();
		}
		else
		{
			ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
			if (offer == null)
			{
				Log.w(LOG_TAG, "ProductDetailsToJSONObject:: no price for product " + productDetails.getProductId());
				return null;
			}
			formattedPrice = offer.getFormattedPrice();
			priceAmountMicros = offer.getPriceAmountMicros();
			priceCurrencyCode = offer.getPriceCurrencyCode();
		}

		try
		{
			JSONObject json = new JSONObject();
			json.put("productId", productDetails.getProductId());
			json.put("type", productDetails.getProductType());
			json.put("title", productDetails.getTitle());
			json.put("description", productDetails.getDescription());
			json.put("price", formattedPrice);
			json.put("price_amount_micros", priceAmountMicros);
			json.put("price_currency_code", priceCurrencyCode);
			if (subscriptionPeriod != null)
			{
				json.put("subscriptionPeriod", subscriptionPeriod);
			}
			return json;
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "ProductDetailsToJSONObject:: failed for " + productDetails.getProductId(), e);
			return null;
		}
	}
}
