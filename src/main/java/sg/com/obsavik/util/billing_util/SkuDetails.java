package sg.com.obsavik.util.billing_util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store gave them in JSON.
 */
public class SkuDetails
{
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String szJsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(szJsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
