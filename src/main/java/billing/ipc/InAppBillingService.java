/*
 * Client-side binder plumbing for a billing service. asInterface turns an IBinder into an
 * InAppBillingService: it returns the in-process object when one is registered under DESCRIPTOR,
 * and otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a fresh Parcel and sends a numbered transaction. It then reads an exception
 * marker followed by the result from the reply. If transact returns false and a default
 * implementation is set, the call goes to that implementation instead.
 */
package billing.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface InAppBillingService extends IInterface {
  int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

  Bundle getSkuDetails(int apiVersion, String packageName, List<String> items, String type, String third, String fourth) throws RemoteException;

  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  abstract class Stub extends Binder implements InAppBillingService {
    /**
     * The proxies write this as the interface token.
     */
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /**
     * A null binder yields null. A local interface match skips parceling entirely, and any other
     * binder gets a new Proxy on every call.
     */
    public static InAppBillingService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof InAppBillingService) {
        return (InAppBillingService) iInterface;
      }
      return new InAppBillingService.Stub.Proxy(binder);
    }

    /**
     * This may be null; every proxy method checks for null before delegating to it.
     */
    public static InAppBillingService getDefaultImpl() {
      return InAppBillingService.Stub.Proxy.sDefaultImpl;
    }

    // Forwards calls to the remote binder; falls back to the default implementation when the transaction fails
    private static class Proxy implements InAppBillingService {
      /**
       * This is static, so one fallback is shared by all Proxy instances.
       */
      public static InAppBillingService sDefaultImpl;

      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The token must come first, and the arguments must follow in the exact order the remote
          // side reads them.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(apiVersion);
          data.writeString(packageName);
          data.writeString(purchaseToken);
          // The code 5 must match the remote side's code for this call. When transact returns
          // false with no default implementation set, execution falls through and reads the reply
          // anyway.
          if (!this.mRemote.transact(5, data, reply, 0) && InAppBillingService.Stub.getDefaultImpl() != null)
            return InAppBillingService.Stub.getDefaultImpl().consumePurchase(apiVersion, packageName, purchaseToken);
          // This throws on the caller's thread if the remote side wrote an exception, before any
          // result is read.
          reply.readException();
          return reply.readInt();
        } finally {
          // Recycling in finally returns both parcels even when the call throws or is delegated to
          // the default implementation.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(apiVersion);
          data.writeString(packageName);
          data.writeString(sku);
          data.writeString(type);
          data.writeString(developerPayload);
          // Code 3 selects this call on the remote side; the fallback path and parcel handling
          // mirror consumePurchase.
          if (!this.mRemote.transact(3, data, reply, 0) && InAppBillingService.Stub.getDefaultImpl() != null)
            return InAppBillingService.Stub.getDefaultImpl().getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
          reply.readException();
          // A leading int flag marks whether a Bundle follows: nonzero means one is unparceled
          // from the reply, and zero yields null.
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public Bundle getSkuDetails(int apiVersion, String packageName, List<String> items, String type, String third, String fourth) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(apiVersion);
          data.writeString(packageName);
          // The list sits between packageName and type in the parcel, matching the parameter order
          // the remote side reads.
          data.writeStringList(items);
          data.writeString(type);
          data.writeString(third);
          data.writeString(fourth);
          // Code 7 selects this call; the four strings and the list are written in the same order
          // as the parameters.
          if (!this.mRemote.transact(7, data, reply, 0) && InAppBillingService.Stub.getDefaultImpl() != null)
            return InAppBillingService.Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, items, type, third, fourth);
          reply.readException();
          // The same presence flag as getBuyIntent: nonzero means a Bundle follows, and zero
          // returns null.
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(apiVersion);
          data.writeString(packageName);
          data.writeString(type);
          // Code 1 selects this call; the reply carries a single int result after the exception
          // marker.
          if (!this.mRemote.transact(1, data, reply, 0) && InAppBillingService.Stub.getDefaultImpl() != null)
            return InAppBillingService.Stub.getDefaultImpl().isBillingSupported(apiVersion, packageName, type);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
