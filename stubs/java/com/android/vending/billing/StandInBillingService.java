// Plain stand-in for the Play Store's in-app billing service (version 3). It holds a product
// catalogue that a test or the start fills, and the purchases it has recorded. It answers unpaid:
// it holds no purchase, and its purchase screen answers "user cancelled", unless a test's own call
// to markBought records one. Purchases are signed with a key pair of the store's own, made when it
// is created; no one else holds that key.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final PrivateKey mSigningKey;
	private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<>();
	/** Purchase token to [product id, purchase data, signature]. */
	private final Map<String, String[]> mPurchases = new LinkedHashMap<>();
	private int mOrderCount = 0;

	public StandInBillingService(Context context) {
		mContext = context;
		try {
			KeyPairGenerator cGenerator = KeyPairGenerator.getInstance("RSA");
			cGenerator.initialize(1024);
			mSigningKey = cGenerator.generateKeyPair().getPrivate();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void addProduct(String szSku, String szTitle, String szPrice) {
		try {
			mCatalogue.put(szSku, new JSONObject().put("productId", szSku).put("type", "inapp")
					.put("title", szTitle).put("price", szPrice));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A test's own call: records a purchase of the product and returns its purchase data. */
	public synchronized String markBought(String szSku) {
		try {
			mOrderCount++;
			String szData = new JSONObject().put("orderId", "GPA.0000-" + mOrderCount)
					.put("packageName", mContext.getPackageName()).put("productId", szSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("purchaseToken", "token-" + mOrderCount).toString();
			Signature cSigner = Signature.getInstance("SHA1withRSA");
			cSigner.initSign(mSigningKey);
			cSigner.update(szData.getBytes("UTF-8"));
			mPurchases.put("token-" + mOrderCount,
					new String[] { szSku, szData, Base64.encodeToString(cSigner.sign(), Base64.NO_WRAP) });
			return szData;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The purchase screen's answer for a product: its recorded purchase, or "user cancelled" when
	 * none is recorded. Whoever plays the screen hands it back with this result code.
	 */
	public synchronized Intent purchaseScreenAnswer(String szSku) {
		Intent cAnswer = new Intent();
		for (String[] arrPurchase : mPurchases.values()) {
			if (arrPurchase[0].equals(szSku)) {
				cAnswer.putExtra("RESPONSE_CODE", RESULT_OK);
				cAnswer.putExtra("INAPP_PURCHASE_DATA", arrPurchase[1]);
				cAnswer.putExtra("INAPP_DATA_SIGNATURE", arrPurchase[2]);
				return cAnswer;
			}
		}
		cAnswer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		return cAnswer;
	}

	public static int purchaseScreenResultCode(Intent answer) {
		return answer.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED) == RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	@Override
	public int isBillingSupported(int nApiVersion, String szPackageName, String szType) {
		return nApiVersion >= 3 && "inapp".equals(szType) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int nApiVersion, String szPackageName, String szType, Bundle skusBundle) {
		ArrayList<String> cDetails = new ArrayList<>();
		for (String szSku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject cProduct = mCatalogue.get(szSku);
			if (cProduct != null) {
				cDetails.add(cProduct.toString());
			}
		}
		Bundle cResult = new Bundle();
		cResult.putInt("RESPONSE_CODE", RESULT_OK);
		cResult.putStringArrayList("DETAILS_LIST", cDetails);
		return cResult;
	}

	@Override
	public synchronized Bundle getBuyIntent(int nApiVersion, String szPackageName, String szSku, String szType, String szDeveloperPayload) {
		Bundle cResult = new Bundle();
		if (!mCatalogue.containsKey(szSku)) {
			cResult.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return cResult;
		}
		Intent cScreen = new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, szSku);
		cResult.putInt("RESPONSE_CODE", RESULT_OK);
		cResult.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, cScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return cResult;
	}

	@Override
	public synchronized Bundle getPurchases(int nApiVersion, String szPackageName, String szType, String szContinuationToken) {
		ArrayList<String> cSkus = new ArrayList<>();
		ArrayList<String> cData = new ArrayList<>();
		ArrayList<String> cSignatures = new ArrayList<>();
		for (String[] arrPurchase : mPurchases.values()) {
			cSkus.add(arrPurchase[0]);
			cData.add(arrPurchase[1]);
			cSignatures.add(arrPurchase[2]);
		}
		Bundle cResult = new Bundle();
		cResult.putInt("RESPONSE_CODE", RESULT_OK);
		cResult.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", cSkus);
		cResult.putStringArrayList("INAPP_PURCHASE_DATA_LIST", cData);
		cResult.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", cSignatures);
		return cResult;
	}

	@Override
	public synchronized int consumePurchase(int nApiVersion, String szPackageName, String szPurchaseToken) {
		return mPurchases.remove(szPurchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
