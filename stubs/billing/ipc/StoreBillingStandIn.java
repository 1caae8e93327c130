// Stand-in for the app store's billing service, which can't be had here. It reads each call in the
// order InAppBillingService.Stub.Proxy writes it and replies as the remote side does. It answers
// unpaid: nothing can be bought, and only a test's own markOwned call makes a purchase owned.
package billing.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StoreBillingStandIn extends Binder {
  static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
  static final int RESULT_OK = 0;
  static final int BILLING_UNAVAILABLE = 3;
  static final int ITEM_ALREADY_OWNED = 7;
  static final int ITEM_NOT_OWNED = 8;

  private final Set<String> owned = new HashSet<>();

  /** For tests only: records a purchase as owned under its product id, which is also its token. */
  public void markOwned(String productId) {
    owned.add(productId);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    if (code != 1 && code != 3 && code != 5 && code != 7) {
      return false;
    }
    data.enforceInterface(DESCRIPTOR);
    int apiVersion = data.readInt();
    String packageName = data.readString();
    reply.writeNoException();
    if (code == 1) { // isBillingSupported(version, package, type)
      String type = data.readString();
      reply.writeInt(apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : BILLING_UNAVAILABLE);
    } else if (code == 5) { // consumePurchase(version, package, token)
      reply.writeInt(owned.remove(data.readString()) ? RESULT_OK : ITEM_NOT_OWNED);
    } else {
      Bundle bundle = new Bundle();
      if (code == 3) { // getBuyIntent(version, package, product, type, payload): never completes
        bundle.putInt("RESPONSE_CODE", owned.contains(data.readString()) ? ITEM_ALREADY_OWNED : BILLING_UNAVAILABLE);
      } else { // getSkuDetails(version, package, products, ...): this store offers no products
        // The requested product ids are read and ignored, so the reply always holds an empty
        // DETAILS_LIST, whereas the Play billing service returns details of the ids it knows.
        data.createStringArrayList();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
      }
      reply.writeInt(1);
      bundle.writeToParcel(reply, 0);
    }
    return true;
  }
}
