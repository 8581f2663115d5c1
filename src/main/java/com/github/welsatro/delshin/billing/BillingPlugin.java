/*
 * Answers the web layer's billing calls, registered under the plugin name Poolakey, with fixed
 * replies built in place; nothing is stored, and no store or network is contacted.
 */
package com.github.welsatro.delshin.billing;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Purchases are not supported; purchase always rejects and the other calls
 * resolve with empty results.
 */
@CapacitorPlugin(name = "Poolakey")
public class BillingPlugin extends Plugin {
  @PluginMethod
  public void purchase(PluginCall call) {
    // The rejection carries only this code as its message, with no error object or data attached.
    call.reject("DIRECT_NO_STORE_PURCHASE");
  }

  @PluginMethod
  public void consume(PluginCall call) {
    JSObject result = new JSObject();
    result.put("success", true);
    call.resolve(result);
  }

  @PluginMethod
  public void getPurchaseHistory(PluginCall call) {
    JSObject result = new JSObject();
    result.put("products", new JSArray());
    call.resolve(result);
  }
}
