package com.github.welsatro.delshin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins through the bridge's androidBridge interface, the way
 * the web layer does, reading each answer back from window.Capacitor.fromNative(...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTestCase.NoServiceWorkers.class)
public abstract class BridgeTestCase {
  protected MainActivity activity;
  protected Bridge bridge;
  private int callbackId;

  @Before
  public void startApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  /** Posts one plugin call and waits, moving the clock on, for its answer. */
  protected JSObject call(String pluginId, String method, String options) throws Exception {
    String id = post(pluginId, method, options);
    WebView webView = bridge.getWebView();
    for (int i = 0; i < 5000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
        return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      }
    }
    throw new AssertionError("no answer to " + pluginId + "." + method);
  }

  /** Posts one plugin call, as the web layer does, and gives its callback id. */
  protected String post(String pluginId, String method, String options) {
    String id = String.valueOf(++callbackId);
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Robolectric has no WebView provider, so the bridge gets a service worker controller that does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {}
      };
    }
  }
}
