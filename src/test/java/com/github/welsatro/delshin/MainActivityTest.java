/*
 * Checks that the app starts with its three plugins on the bridge, and that the Poolakey plugin,
 * called through the bridge, refuses a purchase with DIRECT_NO_STORE_PURCHASE, reports consume as
 * done and gives an empty purchase history.
 */
package com.github.welsatro.delshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
  @Test
  public void startsWithAllThreePlugins() {
    assertNotNull(bridge.getPlugin("ChatBackgroundUpload"));
    assertNotNull(bridge.getPlugin("ChatVideoCompressor"));
    assertNotNull(bridge.getPlugin("Poolakey"));
  }

  @Test
  public void poolakeyHasNoStore() throws Exception {
    // purchase rejects, so success is false and the reason sits in error; consume and
    // getPurchaseHistory resolve, so their results sit under data.
    JSObject purchase = call("Poolakey", "purchase", "{\"productId\":\"gold\"}");
    assertFalse(purchase.getBoolean("success"));
    assertEquals("DIRECT_NO_STORE_PURCHASE", purchase.getJSObject("error").getString("message"));

    JSObject consume = call("Poolakey", "consume", "{}");
    assertTrue(consume.getJSObject("data").getBoolean("success"));

    JSObject history = call("Poolakey", "getPurchaseHistory", "{}");
    assertEquals(0, history.getJSObject("data").getJSONArray("products").length());
  }
}
