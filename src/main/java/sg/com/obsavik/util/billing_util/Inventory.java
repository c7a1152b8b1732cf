package sg.com.obsavik.util.billing_util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the products' details and the purchases the user owns, each by
 * product id, in the order the store gave them.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	void addSkuDetails(SkuDetails cDetails)
	{
		mSkuMap.put(cDetails.getSku(), cDetails);
	}

	void addPurchase(Purchase cPurchase)
	{
		mPurchaseMap.put(cPurchase.getSku(), cPurchase);
	}

	public List<SkuDetails> getAllSkuDetails()
	{
		return new ArrayList<>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<>(mPurchaseMap.values());
	}
}
