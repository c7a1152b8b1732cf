// The Play Store's in-app billing service interface (version 3), as a binder interface: the
// methods that IabHelper calls, and a Stub for a local binder. The Play Store itself can't be had
// here; StandInBillingService implements this interface in its place.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int nApiVersion, String szPackageName, String szType) throws RemoteException;

	Bundle getSkuDetails(int nApiVersion, String szPackageName, String szType, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int nApiVersion, String szPackageName, String szSku, String szType, String szDeveloperPayload) throws RemoteException;

	Bundle getPurchases(int nApiVersion, String szPackageName, String szType, String szContinuationToken) throws RemoteException;

	int consumePurchase(int nApiVersion, String szPackageName, String szPurchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Only a binder of this process holds the interface; there is no remote proxy. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
