package com.github.welsatro.delshin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plugins through the bridge's androidBridge interface, the way
 * the web layer does, reading each answer back from window.Capacitor.fromNative(...).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTestCase.NoServiceWorkers.class, BridgeTestCase.RecordingWebView.class})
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

  /** Posts one plugin call and waits for its answer. */
  protected JSObject call(String pluginId, String method, String options) throws Exception {
    return answer(post(pluginId, method, options));
  }

  /** Waits, moving the clock on, for the answer to the call with this callback id. */
  protected JSObject answer(String id) throws Exception {
    RecordingWebView webView = Shadow.extract(bridge.getWebView());
    for (int i = 0; i < 5000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
      for (String script : webView.scripts) {
        if (script.contains("\"callbackId\":\"" + id + "\"")) {
          return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        }
      }
    }
    throw new AssertionError("no answer to call " + id);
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

  /** Keeps every script the bridge evaluates, so an answer is found even when another follows it. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }
}
