/*
 * Bridges native store code and in-app billing through one shared IabHelper, a cached Inventory
 * and three native callbacks, which every call in this class reaches through the perform wrappers
 * on the GL thread. queryProductInformation sets the helper up if needed, loads SKU details and
 * then replays owned purchases. tryPurchase launches the purchase screen, whose result only
 * arrives if the activity forwards onActivityResult here. consumeProduct consumes a purchase from
 * the JSON that OnPurchaseProduct produced. Most billing calls are posted to the UI thread.
 */
package sg.com.obsavik.util;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.com.obsavik.monsterraiders.MainActivity;
import sg.com.obsavik.util.billing_util.IabHelper;
import sg.com.obsavik.util.billing_util.IabResult;
import sg.com.obsavik.util.billing_util.Inventory;
import sg.com.obsavik.util.billing_util.Purchase;
import sg.com.obsavik.util.billing_util.SkuDetails;

/**
 * Static bridge between the native store code and IabHelper. Every result goes back through a
 * native callback posted to the GL thread. ErrorCodes.OK marks success; the failure paths below use
 * the other ErrorCodes.
 */
public class IAPManager {
    /**
     * Assigned only after startSetup succeeds. While it is null, tryPurchase and consumeProduct
     * report an error and never try setup themselves.
     */
    private static IabHelper s_cHelper = null;
    /**
     * Cached result of the SKU query. Once it is set, queryProductInformation answers from it
     * without querying again, even for different ids. Release and a failed query clear it.
     */
    private static Inventory s_cInventory = null;
    /**
     * Stops queryIncompletePurchase from starting a second restore query while one is running. It
     * is set before the async query starts and cleared in that query's callback.
     */
    private static boolean s_RestoringPurchasedProducts = false;

    public native static String getPublicLicenseKey();

    /**
     * On every failure path in this class the string arguments are null and nCoinsAdded is 0.
     */
    public native static void queryProductInformationCallback(int nErrorCode, String strResult);
    public native static void tryPurchaseCallback(int nErrorCode, String strJsonResult);
    public native static void consumeProductCallback(int nErrorCode, int nCoinsAdded);

    /**
     * Only request code ActivityCode.IAPManager reaches the helper. It must match the code
     * tryPurchase passes to launchPurchaseFlow.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(s_cHelper != null) {
            // Other request codes, such as the one GameCenterManager uses, fall through to false.
            if (requestCode == ActivityCode.IAPManager) {
                return s_cHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
        return false;
    }

    public static void Release() {
        if (s_cHelper != null) {
            s_cHelper.disposeWhenFinished();
            s_cHelper = null;
        }
        // Clearing the inventory as well means the next queryProductInformation starts over, with
        // setup and a fresh query.
        s_cInventory = null;
    }

    /**
     * Posts the result so the native callback runs on the GL thread instead of the caller's
     * thread; the arguments are captured as finals.
     */
    public static void performQueryProductInformationCallback(final int nErrorCode, final String strResult) {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                queryProductInformationCallback(nErrorCode, strResult);
            }
        });
    }

    /**
     * Calls the listener at once with an OK result when a helper already exists. Otherwise it
     * builds a helper and calls the listener after setup, assigning s_cHelper only on success, so
     * a failed setup leaves it null and the next call tries again.
     */
    private static void setupIabHelper(IabHelper.OnIabSetupFinishedListener listener) {
        if (s_cHelper != null) {
            listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "OK"));
        } else {
            final IabHelper cHelperF = new IabHelper(MainActivity.GetActivity(), getPublicLicenseKey());

            cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                HLLog.e("Problem setting up In-app Billing: " + result);
                                s_cHelper = null;
                            } else {
                                s_cHelper = cHelperF;
                            }
                            listener.onIabSetupFinished(result);
                        }
                    });
        }
    }

    /**
     * Answers in one of four ways. An empty id list gets "[]" at once. A cached inventory returns
     * its SKUs without a new query, whatever ids are passed. With no helper, setup runs first and
     * a failure reports GENERAL. Otherwise the query runs directly. strProductIds must not be
     * null, because its length is read first.
     */
    public static void queryProductInformation(final String[] strProductIds) {
        HLLog.d("query product information (product_count:" + strProductIds.length + ")");

        if(strProductIds.length == 0) {
            performQueryProductInformationCallback(ErrorCodes.OK, "[]");
        }
        else if(s_cInventory != null) {
            JSONArray products = getSkuDetailsAsJson();
            if(products!=null) {
                performQueryProductInformationCallback(ErrorCodes.OK, products.toString());
            }
            else {
                HLLog.e("no products despite already queried");
                performQueryProductInformationCallback(ErrorCodes.FAILED_TO_GENERATE_JSON, null);
            }
        } else if (s_cHelper == null) {
            setupIabHelper(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        HLLog.e(result.toString());
                        performQueryProductInformationCallback(ErrorCodes.GENERAL, null);
                    } else {
                        queryProductInformationInternal(strProductIds);
                    }
                }
            });
        } else {
            queryProductInformationInternal(strProductIds);
        }
    }

    /**
     * Queries SKU details for the given ids on the UI thread, caches the resulting Inventory and
     * reports it as JSON. It then schedules queryIncompletePurchase so that purchases the store
     * still lists as owned are sent to native code.
     */
    private static void queryProductInformationInternal(String[] strProductIds) {
        MainActivity cMain = MainActivity.GetActivity();
        if(s_cHelper != null && cMain != null) {
            final List<String> cProductList = Arrays.asList(strProductIds);

            cMain.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The first argument asks for SKU details of cProductList along with the
                        // owned purchases.
                        s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                if (result.isFailure()) {
                                    HLLog.e("Error querying for products 2:" + result.getMessage());
                                    s_cInventory = null;
                                    performQueryProductInformationCallback(ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
                                } else {
                                    s_cInventory = inv;
                                    JSONArray products = getSkuDetailsAsJson();
                                    if (products != null) {
                                        HLLog.d("number of products:" + s_cInventory.getAllSkuDetails().size());
                                        performQueryProductInformationCallback(ErrorCodes.OK, products.toString());
                                    } else {
                                        HLLog.e("failed to get products from sku");
                                        performQueryProductInformationCallback(ErrorCodes.FAILED_TO_GENERATE_JSON, null);
                                    }
                                    // Scheduled only after the product result has been posted, and
                                    // only when the query succeeded.
                                    MainActivity.GetActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            queryIncompletePurchase();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        HLLog.e(e.getLocalizedMessage());
                        performQueryProductInformationCallback(ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
                    }
                }
            });
        } else {
            HLLog.e("no helper!?");
            performQueryProductInformationCallback(ErrorCodes.GENERAL, null);
        }
    }

    /**
     * Asks the helper for owned purchases and passes each one to OnPurchaseProduct, so native code
     * receives it through tryPurchaseCallback in the same form as a new purchase. Each one stays
     * owned until consumeProduct is called for it. A call made while a query is still running only
     * logs and returns.
     */
    private static void queryIncompletePurchase() {
        if(s_RestoringPurchasedProducts == true) {
            HLLog.w("Still querying purchased products (previous request in progress)!");
            return;
        }

        MainActivity cMain = MainActivity.GetActivity();
        if(cMain != null && s_cHelper != null) {
            try {
                if(s_cHelper != null) {
                    s_RestoringPurchasedProducts = true;
                    s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv)
                        {
                            s_RestoringPurchasedProducts = false;
                            if (result.isFailure())
                            {
                                HLLog.e("Error querying purchased products");
                            } else {
                                List<Purchase> cPurchases = inv.getAllPurchases();
                                int nPurchaseNum = cPurchases.size();
                                HLLog.d("Query Purchase Num:" + nPurchaseNum);

                                // Each owned purchase triggers its own tryPurchaseCallback, so
                                // several callbacks can arrive without a purchase having been
                                // started. With no purchases, nothing is reported.
                                for(int nIndex = 0; nPurchaseNum > nIndex; nIndex++) {
                                    Purchase cPurchase = cPurchases.get(nIndex);
                                    OnPurchaseProduct(cPurchase);
                                }
                                s_RestoringPurchasedProducts = false;
                            }
                        }
                    });
                }
            }catch(Exception e) {
                HLLog.e("QueryPurchasedProducts error:" + e.getMessage());
            }
        } else {
            HLLog.e("QueryPurchasedProducts Error!");
        }
    }

    /**
     * Builds an array with one {id, price} object per SKU in the cached inventory, so two SKUs
     * give two elements. It returns null only if a JSONException occurs, and it needs s_cInventory
     * to be set.
     */
    private static JSONArray getSkuDetailsAsJson() {
        JSONArray jarray = null;
        try {
            jarray = new JSONArray();
            List<SkuDetails> listSkus = s_cInventory.getAllSkuDetails();
            for(int i=0; listSkus.size()>i; ++i) {
                JSONObject item = new JSONObject();
                SkuDetails details = listSkus.get(i);
                item.put("id", details.getSku());
                item.put("price", details.getPrice());
                jarray.put(item);
            }
        }
        catch (JSONException e) {
            jarray = null;
        }
        return jarray;
    }

    public static void performTryPurchaseCallback(final int nErrorCode, final String strJsonResult) {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                tryPurchaseCallback(nErrorCode, strJsonResult);
            }
        });
    }

    /**
     * Never creates the helper, so a successful setup through queryProductInformation must come
     * first; without one it reports IAP_FAILED_TO_QUERY_PRODUCTS. The flow uses request code
     * ActivityCode.IAPManager, which onActivityResult checks for.
     */
    public static void tryPurchase(final String strProductId)
    {
        if(s_cHelper == null) {
            performTryPurchaseCallback(ErrorCodes.IAP_FAILED_TO_QUERY_PRODUCTS, null);
        } else {
            MainActivity.GetActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        // Checked again because Release can null the helper between posting this
                        // task and running it.
                        if (s_cHelper == null) {
                            performTryPurchaseCallback(ErrorCodes.SYSTEM, null);
                        } else {
                            HLLog.d("buying: \"" + strProductId + "\"");
                            s_cHelper.launchPurchaseFlow(MainActivity.GetActivity(), strProductId, ActivityCode.IAPManager, new IabHelper.OnIabPurchaseFinishedListener() {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    // A purchase that finishes after the activity is gone reports
                                    // SYSTEM instead of the purchase details.
                                    if (MainActivity.GetActivity() == null) {
                                        performTryPurchaseCallback(ErrorCodes.SYSTEM, null);
                                    } else if (result.isFailure()) {
                                        HLLog.e("Error purchasing: " + result);
                                        performTryPurchaseCallback(ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
                                    } else {
                                        HLLog.d("PurchaseFlow complete:" + info.getSku());
                                        // The purchase is not consumed here; native code learns of
                                        // it through OnPurchaseProduct and must call
                                        // consumeProduct itself.
                                        OnPurchaseProduct(info);
                                    }
                                }
                            });
                        }
                    } catch(Exception e) {
                        HLLog.e("Try Purchase Failed:" + e.getMessage());
                        performTryPurchaseCallback(ErrorCodes.IAP_FAILED_TO_PURCHASE, null);
                    }
                }
            });
        }
    }

    /**
     * Packs the purchase into JSON and sends it with OK through tryPurchaseCallback.
     * consumeProduct later reads type, original_json and signature back from this same JSON;
     * order_id is never read back.
     */
    private static void OnPurchaseProduct(Purchase info)
    {
        HLLog.d("[OnPurchaseProduct]");
        if(MainActivity.GetActivity() == null || s_cHelper == null){
            performTryPurchaseCallback(ErrorCodes.SYSTEM, null);
        } else {
            try {
                JSONObject jsRoot = new JSONObject();
                jsRoot.put("order_id", info.getOrderId());
                jsRoot.put("original_json", info.getOriginalJson());
                jsRoot.put("signature", info.getSignature());
                jsRoot.put("type", info.getItemType());
                performTryPurchaseCallback(ErrorCodes.OK, jsRoot.toString());

            } catch (Exception e) {
                performTryPurchaseCallback(ErrorCodes.FAILED_TO_GENERATE_JSON, null);
            }
        }
    }

    public static void performConsumeProductCallback(final int nErrorCode, final int nCoinsAdded)
    {
        MainActivity.runOnGLThread(new Runnable() {
            public void run() {
                consumeProductCallback(nErrorCode, nCoinsAdded);
            }
        });
    }

    /**
     * Rebuilds a Purchase from the JSON that tryPurchaseCallback delivered and consumes it on the
     * UI thread. nCoinsAdded is not checked and is only echoed back on success: 100 in gives 100
     * in the OK callback, while every failure reports 0.
     */
    public static void consumeProduct(String strProductJson, final int nCoinsAdded) {
        final Purchase info;
        try {
            JSONObject o = new JSONObject(strProductJson);
            // A missing key throws JSONException here as well, so incomplete JSON reports
            // FAILED_TO_GENERATE_JSON.
            info = new Purchase(o.getString("type"), o.getString("original_json"), o.getString("signature"));
        }
        catch (JSONException e) {
            performConsumeProductCallback(ErrorCodes.FAILED_TO_GENERATE_JSON, 0);
            return;
        }

        // The JSON is parsed before this check, so a bad string reports FAILED_TO_GENERATE_JSON
        // even when billing is not set up.
        if (MainActivity.GetActivity() == null || s_cHelper == null){
            performConsumeProductCallback(ErrorCodes.SYSTEM, 0);
            return;
        }
        MainActivity.GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HLLog.d("[OnPurchaseProductConsume] consuming "+info.getSku());
                    s_cHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            // A failed consume reports IAP_FAILED_TO_PURCHASE, the same code
                            // native code gets for a failed purchase.
                            if (!result.isSuccess()) {
                                HLLog.e("purchase consume failure!:" + result);
                                performConsumeProductCallback(ErrorCodes.IAP_FAILED_TO_PURCHASE, 0);
                            } else {
                                HLLog.d("Order "+info.getSku()+" consumed!");
                                performConsumeProductCallback(ErrorCodes.OK, nCoinsAdded);
                            }
                        }
                    });
                }
                catch(Exception e) {
                    HLLog.e("consumeAsync error:" + e.getMessage());
                    e.printStackTrace();
                    performConsumeProductCallback(ErrorCodes.GENERAL, 0);
                }
            }
        });
    }
}
