/*
 * Binds the Play Store's billing service and runs its calls for "inapp" products: setup, a
 * purchase flow, inventory queries and consumes. startSetup has to connect before the other calls,
 * because they use the service that onServiceConnected stores. flagStartAsync and flagEndAsync
 * guard a single in-progress flag, so starting a second operation throws
 * IabAsyncInProgressException. A disposal asked for in the meantime waits for flagEndAsync.
 * Inventory and consume run on new threads and post their results to the main looper, while the
 * purchase flow ends in handleActivityResult; purchase data counts as valid only after
 * verifyPurchase checks it against the constructor's key.
 */
package sg.com.obsavik.util.billing_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import sg.com.obsavik.util.HLLog;

/**
 * Talks to the Play Store's in-app billing service (version 3) for products of type "inapp". One
 * asynchronous operation runs at a time; its result reaches the listener on the main thread. A
 * purchase counts only when its signature verifies against the public key given here.
 */
public class IabHelper
{
	/**
	 * The service's own response codes; only these two are compared or reported by name here.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Failures found on this side, each with its own code.
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed as the API version on every service call, and checked by isBillingSupported during
	 * setup.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every service call here passes this type, so subscriptions are not queried or bought.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Unlike the purchase listener, this one takes the purchase first and the result second.
	 */
	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Thrown by flagStartAsync while another operation holds the flag; the caller has to wait for
	 * that operation's listener before trying again.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String szMessage)
		{
			super(szMessage);
		}
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Worker threads post listener calls through this handler, so inventory and consume listeners
	 * run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set by onServiceConnected and cleared on disconnect or dispose; purchase, query and consume
	 * calls need it set, so they must follow a successful setup.
	 */
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;

	/**
	 * These three are read and written under synchronized(this), because worker threads clear them
	 * through flagEndAsync.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Set when disposal is asked for during an operation; the operation's flagEndAsync then calls
	 * dispose.
	 */
	private boolean mDisposeAfterAsync = false;

	/**
	 * Request code of the open purchase flow; handleActivityResult ignores results carrying any
	 * other code.
	 */
	private int mRequestCode;
	/**
	 * Non-null only while a purchase screen is open; handleActivityResult takes and clears it, so
	 * a repeated result is ignored.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		// The key stays as Base64 text and is decoded again on each verification.
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the billing service. The listener fails at once when no billing service resolves on
	 * the device; otherwise isBillingSupported decides once the service is connected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store's own service.
		serviceIntent.setPackage("com.android.vending");

		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// ServiceConnection callbacks run on the main thread, so the setup listener is
				// called there.
				mService = IInAppBillingService.Stub.asInterface(service);
				try
				{
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
					}
					else
					{
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
					}
				}
				catch (RemoteException e)
				{
					// A RemoteException from the support check still reaches the listener, as
					// IABHELPER_REMOTE_EXCEPTION.
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Clears the service; setup has to run again before further calls.
				mService = null;
			}
		};

		// queryIntentServices is checked first, so bindService is attempted only when something
		// can answer. If either step fails, the connection is dropped so that dispose will not
		// unbind it.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds the service now, or when the operation under way ends.
	 */
	public void disposeWhenFinished()
	{
		// The check and the flag are set under the same lock that flagEndAsync takes. An operation
		// ending at the same moment has therefore either already ended, and dispose runs here, or
		// it will see the flag and dispose itself.
		synchronized (this)
		{
			if (mAsyncInProgress)
			{
				mDisposeAfterAsync = true;
				return;
			}
		}
		dispose();
	}

	private void dispose()
	{
		// mServiceConn is null after a failed setup or an earlier dispose, so unbindService runs
		// at most once per bind.
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// Clearing the listener makes any later handleActivityResult return false.
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for its purchase screen and starts it for a result with the given request
	 * code; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException
	{
		// The flag is set first. Each early exit below calls flagEndAsync before its listener, so
		// the listener can start another operation.
		flagStartAsync("launchPurchaseFlow");
		try
		{
			// The last argument is the developer payload, sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A missing code reads as IABHELPER_BAD_RESPONSE, so it is reported as a failure.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The code and listener are stored before the screen starts; the operation stays
			// flagged until handleActivityResult ends it.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
		catch (RemoteException e)
		{
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the purchase screen's answer. Returns false for another request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result for another request, or one with no flow open, is left to the caller by
		// returning false.
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		// The listener is taken and cleared, and the flag ended, before any callback, so each path
		// below ends the operation exactly once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// When the extra is absent the code counts as OK, and resultCode alone decides the branch.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			if (purchaseData == null || dataSignature == null)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			try
			{
				// The purchase is parsed before verifying, so a failure message can still name the
				// sku. A JSON error here reports IABHELPER_BAD_RESPONSE with no purchase.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
				if (!verifyPurchase(purchaseData, dataSignature))
				{
					// The parsed purchase is still handed over, together with the failure result.
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// The screen closed OK but the store reported an error, so the store's own code is
			// passed on.
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// RESULT_CANCELED maps to IABHELPER_USER_CANCELLED, whatever code the store put in the
			// data.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * On a worker thread: the purchases owned, whose signatures verify, and, when asked, the
	 * details of the given products.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// The flag is set on the caller's thread, so a second call throws before any thread
		// starts.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable()
		{
			public void run()
			{
				// A fresh Inventory for each query. On an error it is still passed to the
				// listener, holding whatever was read before the failure.
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					queryPurchases(inv);
					// Details are fetched only when querySkuDetails is true and the list is
					// non-empty.
					if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
					{
						querySkuDetails(inv, moreSkus);
					}
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException | IllegalStateException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The flag ends on the worker thread before the post, so the listener may start
				// another operation; a pending dispose runs on this worker thread.
				flagEndAsync();

				final IabResult resultF = result;
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(resultF, inv);
					}
				});
			}
		}).start();
	}

	private void queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		// A null token asks for the first page.
		String continueToken = null;
		do
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Any bad page aborts the whole query; purchases added from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK || purchaseDataList == null || signatureList == null)
			{
				throw new IllegalStateException("Bad response from getPurchases: " + response);
			}

			// The two lists are read at the same index: entry i of the signature list signs entry
			// i of the data list.
			for (int i = 0; i < purchaseDataList.size(); ++i)
			{
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// Purchases that fail verification are only logged, so they never reach the
				// inventory or its listener.
				if (verifyPurchase(purchaseData, signature))
				{
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
				}
				else
				{
					HLLog.w("Purchase signature verification FAILED, not adding item: " + purchaseData);
				}
			}
			// The loop repeats while the store returns a non-empty token. For example, a first
			// page carrying a token and a second page without one make two getPurchases calls.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continueToken != null && !continueToken.isEmpty());
	}

	private void querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes that type.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		if (skuDetails.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE) != BILLING_RESPONSE_RESULT_OK || responseList == null)
		{
			throw new IllegalStateException("Bad response from getSkuDetails");
		}
		// Products the store does not return are simply absent; asking for three ids, one of them
		// unknown, gives two entries.
		for (String thisResponse : responseList)
		{
			inv.addSkuDetails(new SkuDetails(thisResponse));
		}
	}

	/**
	 * Consumes the purchase with its token on a worker thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("consume");
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					// The token is the one Purchase read from "token" or "purchaseToken" in the
					// JSON.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					if (response == BILLING_RESPONSE_RESULT_OK)
					{
						result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
					}
					else
					{
						result = new IabResult(response, "Error consuming sku " + purchase.getSku());
					}
				}
				catch (RemoteException e)
				{
					// The purchase JSON goes into the message so the failing item can be
					// identified.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
				}
				flagEndAsync();

				final IabResult resultF = result;
				mMainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, resultF);
					}
				});
			}
		}).start();
	}

	/**
	 * True only when the signature is the public key's SHA1withRSA signature of the data. With no
	 * key or no signature nothing verifies.
	 */
	private boolean verifyPurchase(String signedData, String signature)
	{
		// A null or empty key or signature returns false before any crypto work, so no purchase
		// verifies without a key.
		if (mSignatureBase64 == null || mSignatureBase64.isEmpty() || signature == null || signature.isEmpty())
		{
			return false;
		}
		try
		{
			// The key is decoded as an X.509 public key each time this runs.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signed bytes are the UTF-8 encoding of the data exactly as the store sent it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// Any decoding or crypto error, such as bad Base64, is logged and counts as not
			// verified.
			HLLog.e("Signature verification error: " + e);
			return false;
		}
	}

	/**
	 * synchronized, so the check and the set happen as one step across threads.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mAsyncInProgress)
		{
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync()
	{
		boolean bDispose;
		// Only the flags are under the lock; dispose runs outside it, on whichever thread ends the
		// operation.
		synchronized (this)
		{
			mAsyncOperation = "";
			mAsyncInProgress = false;
			bDispose = mDisposeAfterAsync;
		}
		if (bDispose)
		{
			dispose();
		}
	}
}
