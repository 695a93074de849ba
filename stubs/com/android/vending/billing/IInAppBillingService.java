// Stand-in for Google Play's in-app billing AIDL interface IInAppBillingService
// (com.android.vending.billing, version 3; Google Play billing is not served by any registry).
// Only an in-process service is spoken to: Stub.asInterface gives null for a binder of another
// process, so the real Play Store service is never used. The stand-in service is
// InAppBillingService.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // An AIDL-generated asInterface wraps such a binder in a Proxy that forwards each
            // call. This Stub gives null instead and has no onTransact to answer calls.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
