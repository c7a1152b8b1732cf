/*
 * Holds one purchase as the store reported it: the raw JSON and signature as given, plus the order
 * id, product id and token, read from that JSON once in the constructor. IabHelper verifies the
 * raw JSON string, not these fields.
 */
package sg.com.obsavik.util.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reported it: its purchase data (JSON) and the store's signature of it.
 */
public class Purchase
{
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;

	public Purchase(String szItemType, String szJsonPurchaseInfo, String szSignature) throws JSONException
	{
		mItemType = szItemType;
		mOriginalJson = szJsonPurchaseInfo;
		mSignature = szSignature;

		// Malformed JSON throws JSONException. Missing keys give empty strings through optString.
		JSONObject o = new JSONObject(szJsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// Reads "token", falling back to "purchaseToken", and to an empty string when neither key
		// is present.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
