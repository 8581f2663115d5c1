package com.github.welsatro.delshin;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.github.welsatro.delshin.billing.BillingPlugin;
import com.github.welsatro.delshin.media.ChatBackgroundUploadPlugin;
import com.github.welsatro.delshin.media.ChatVideoCompressorPlugin;

/**
 * The app's start: hands the native plugins to Capacitor's bridge, which the web layer calls.
 */
public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(ChatBackgroundUploadPlugin.class);
    registerPlugin(ChatVideoCompressorPlugin.class);
    registerPlugin(BillingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
