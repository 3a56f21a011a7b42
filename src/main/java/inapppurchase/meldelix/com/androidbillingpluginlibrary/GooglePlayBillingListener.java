package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hears the billing client's purchase updates, consume results and acknowledge results, and
 * reports them to the Unity game object. The bridge that builds it passes itself, which it does
 * not need.
 */
public class GooglePlayBillingListener implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener {

	private static final String LOG_TAG = "GooglePlayBilling";

	// Google Play signs the purchase JSON with SHA1withRSA; the public key is a Base64 X.509 RSA key
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Error code sent on the purchase callback for a purchase whose signature does not verify.
	 */
	public static final int ERROR_INVALID_SIGNATURE = 10016;

	private final String mGameObjectName;
	private final String mPublicKey;
	private final BillingUtils mBillingUtils;

	public GooglePlayBillingListener(GooglePlayBillingBridge bridge, String gameObjectName, String publicKey, BillingUtils billingUtils)
	{
		mGameObjectName = gameObjectName;
		mPublicKey = publicKey;
		mBillingUtils = billingUtils;
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		Log.d(LOG_TAG, "onPurchasesUpdated:: " + billingResult);
		processPurchases(billingResult.getResponseCode(), purchases);
	}

	/**
	 * With a bad code or no purchases, sends one error on the purchase callback with the code and
	 * no_transaction set. Otherwise each purchase whose signature verifies against the public key
	 * is sent as a success with its JSON, signature and state; any other is rejected with
	 * ERROR_INVALID_SIGNATURE.
	 */
	public void processPurchases(int responseCode, List<Purchase> purchases)
	{
		if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty())
		{
			Log.d(LOG_TAG, "processPurchases:: no purchases to report. Response code = " + responseCode);
			Map<String, Object> purchaseData = new HashMap<>();
			purchaseData.put("no_transaction", true);
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, responseCode, purchaseData);
			return;
		}

		for (Purchase purchase : purchases)
		{
			if (verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature()))
			{
				Map<String, Object> purchaseData = new HashMap<>();
				purchaseData.put(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_DATA, purchase.getOriginalJson());
				purchaseData.put(GooglePlayBillingBridge.KEY_INAPP_DATA_SIGNATURE, purchase.getSignature());
				purchaseData.put(GooglePlayBillingBridge.KEY_INAPP_PURCHASE_STATE, purchase.getPurchaseState());
				UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, purchaseData);
			}
			else
			{
				Log.w(LOG_TAG, "processPurchases:: signature verification failed for purchase " + purchase.getPurchaseToken());
				UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPPurchaseCallback, ERROR_INVALID_SIGNATURE, "Purchase signature verification failed.");
			}
		}
	}

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
	{
		Map<String, Object> purchaseData = new HashMap<>();
		purchaseData.put("token", purchaseToken);
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, purchaseData);
		}
		else
		{
			Log.w(LOG_TAG, "onConsumeResponse:: " + billingResult);
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPFinishPurchaseCallback, billingResult.getResponseCode(), purchaseData);
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			UnityHelper.UnitySendSuccessMessage(mGameObjectName, mBillingUtils.OnIAPAcknowledgePurchaseCallback, null);
		}
		else
		{
			UnityHelper.UnitySendErrorMessage(mGameObjectName, mBillingUtils.OnIAPAcknowledgePurchaseCallback, billingResult.getResponseCode(), billingResult.getDebugMessage());
		}
	}

	/**
	 * True only when the Base64 signature is a SHA1withRSA signature of the signed data (as UTF-8)
	 * by the key. A missing or malformed key or signature is false.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String base64Signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(base64Signature))
		{
			Log.w(LOG_TAG, "verifyPurchase:: public key or signature is missing");
			return false;
		}
		try
		{
			PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(publicKey);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(base64Signature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Log.w(LOG_TAG, "verifyPurchase:: could not verify the signature", e);
			return false;
		}
	}
}
