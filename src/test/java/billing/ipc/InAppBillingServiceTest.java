/*
 * Checks the codes the billing interface returns for each call when the store object is reached
 * through Stub.asInterface. Only API version 3 with type inapp is supported. A buy intent comes
 * back with code 3 and no intent, and sku details come back with code 0 and an empty list. After
 * markOwned a buy gives 7, and a consume gives 0 once and then 8, as it does for an item not
 * owned.
 */
package billing.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingServiceTest {
  @Test
  public void eachCallRoundTripsThroughTheProxy() throws Exception {
    StoreBillingStandIn store = new StoreBillingStandIn();
    InAppBillingService billing = InAppBillingService.Stub.asInterface(store);
    assertEquals(0, billing.isBillingSupported(3, "app", "inapp"));
    assertEquals(3, billing.isBillingSupported(3, "app", "subs"));
    assertEquals(3, billing.isBillingSupported(2, "app", "inapp"));

    Bundle buy = billing.getBuyIntent(3, "app", "premium", "inapp", "payload");
    assertEquals(3, buy.getInt("RESPONSE_CODE"));
    assertNull(buy.get("BUY_INTENT"));
    Bundle details = billing.getSkuDetails(3, "app", Arrays.asList("premium"), "inapp", "", "");
    assertEquals(0, details.getInt("RESPONSE_CODE"));
    assertEquals(0, details.getStringArrayList("DETAILS_LIST").size());

    assertEquals(8, billing.consumePurchase(3, "app", "premium"));
    store.markOwned("premium");
    assertEquals(7, billing.getBuyIntent(3, "app", "premium", "inapp", "").getInt("RESPONSE_CODE"));
    assertEquals(0, billing.consumePurchase(3, "app", "premium"));
    assertEquals(8, billing.consumePurchase(3, "app", "premium"));
  }
}
