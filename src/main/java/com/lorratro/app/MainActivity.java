/*
 * Hosts the merchant web app in one WebView with JavaScript on, and exposes a Bridge object to the
 * page under the name in BRIDGE so the page can register or clear push registration through
 * PartnerPushService. On create it loads the app URL, asks for notification permission on Android
 * 13 and later when it is not granted, then checks the launching intent. onNewIntent runs the same
 * check for intents delivered to a running instance. A report intent moves the page to the stats
 * path only when PartnerPushService.canOpen accepts its type, account, merchant and event key.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Application web du commerçant, avec son pont vers les notifications.
 */
public final class MainActivity extends Activity {
  /**
   * Name of the JavaScript global the page calls; the tests look up the interface by this same
   * constant.
   */
  static final String BRIDGE = "PartnerPush";

  private WebView web;

  /** Called by the page on the WebView's bridge thread. */
  static final class Bridge {
    private final Context context;

    Bridge(Context context) {
      this.context = context;
    }

    @JavascriptInterface public String registration(
      String accountId,
      String merchantId,
      boolean weeklyEnabled,
      boolean scanEnabled
    ) {
      // The string from PartnerPushService goes back to the page unchanged, so its format is the
      // page's contract.
      return PartnerPushService.registration(context, accountId, merchantId, weeklyEnabled, scanEnabled);
    }

    @JavascriptInterface public void clearRegistration() {
      PartnerPushService.clearRegistration(context);
    }
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // The application context keeps the bridge, which lives as long as the WebView's JavaScript,
    // from holding the Activity.
    web.addJavascriptInterface(new Bridge(getApplicationContext()), BRIDGE);
    setContentView(web);
    web.loadUrl(getString(R.string.app_url));
    // Registration turns reports on only where the permission is already given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    // Runs after the base load, so a valid report intent's stats URL replaces the page just
    // requested.
    openReport(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent returning the newest intent rather than the one that first started the
    // activity.
    setIntent(intent);
    openReport(intent);
  }

  private void openReport(Intent intent) {
    if (!PartnerPushService.OPEN_REPORT.equals(intent.getAction())
      || !PartnerPushService.canOpen(
        this,
        intent.getStringExtra("type"),
        intent.getStringExtra("accountId"),
        intent.getStringExtra("merchantId"),
        intent.getStringExtra("eventKey"))) return;
    web.loadUrl(Uri.withAppendedPath(Uri.parse(getString(R.string.app_url)), "stats").toString());
  }
}
