/*
 * Drives MainActivity through Robolectric's WebView shadow, covering the start-up URL, the bridge
 * and permission request, registration and sign-out from the page, and opening a tapped report.
 * Firebase is started before each test through its init provider, and its instances are cleared
 * after, so every test gets a fresh FirebaseApp. The ids, app, notification manager and message
 * helpers come from PartnerPushServiceTest. shownReport posts a real weekly notification and hands
 * back its tap intent, so tests feed the activity the intent the notification itself carries.
 */
package com.lorratro.app;

import static com.lorratro.app.PartnerPushServiceTest.ACCOUNT;
import static com.lorratro.app.PartnerPushServiceTest.MERCHANT;
import static com.lorratro.app.PartnerPushServiceTest.app;
import static com.lorratro.app.PartnerPushServiceTest.manager;
import static com.lorratro.app.PartnerPushServiceTest.receive;
import static com.lorratro.app.PartnerPushServiceTest.report;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String APP_URL = "http://localhost:8080/";

  @Before public void startProcess() {
    // Starts Firebase the way the app process would, before any code reaches FirebaseMessaging.
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorratro.commercant.firebaseinitprovider");
  }

  @After public void stopProcess() {
    FirebaseApp.clearInstancesForTest();
  }

  private static ShadowWebView web(ActivityController<MainActivity> controller) {
    // onCreate passes the WebView to setContentView, which makes it the first child of the content
    // frame.
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    return shadowOf((WebView) content.getChildAt(0));
  }

  private static MainActivity.Bridge bridge(ActivityController<MainActivity> controller) {
    return (MainActivity.Bridge) web(controller).getJavascriptInterface(MainActivity.BRIDGE);
  }

  /** A weekly report shown to the registered merchant; returns the notification's tap intent. */
  private static Intent shownReport() {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    PartnerPushService.registration(app(), ACCOUNT, MERCHANT, true, false);
    receive(report(PartnerPushService.WEEKLY, "week-12"));
    // 307 is the id PartnerPushServiceTest also expects the weekly report to be posted under.
    return shadowOf(shadowOf(manager()).getNotification(307).contentIntent).getSavedIntent();
  }

  @Test public void startShowsTheWebAppWithItsBridgeAndAsksForNotifications() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // APP_URL has to match the app_url string the test build resolves.
    assertEquals(APP_URL, web(controller).getLastLoadedUrl());
    assertTrue(web(controller).getJavascriptInterface(MainActivity.BRIDGE) instanceof MainActivity.Bridge);
    // Nothing is granted in this test, so onCreate must have asked for POST_NOTIFICATIONS.
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
  }

  @Test public void pageRegistersTheMerchant() throws Exception {
    MainActivity.Bridge bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup());
    // Without the permission the page is told the merchant is neither granted nor enabled.
    JSONObject refused = new JSONObject(bridge.registration(ACCOUNT, MERCHANT, true, false));
    assertFalse(refused.getBoolean("permissionGranted"));
    assertFalse(refused.getBoolean("enabled"));

    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject first = new JSONObject(bridge.registration(ACCOUNT, MERCHANT, true, false));
    assertTrue(first.getBoolean("available"));
    assertTrue(first.getBoolean("permissionGranted"));
    assertTrue(first.getBoolean("enabled"));
    assertFalse(first.getBoolean("scanEnabled"));
    JSONObject second = new JSONObject(bridge.registration(ACCOUNT, MERCHANT, true, false));
    // Registering again with the same ids keeps the same installationId.
    assertEquals(first.getString("installationId"), second.getString("installationId"));

    // A merchant id that is not a UUID yields "{}", and the assertion after it shows the earlier
    // merchant stays stored.
    assertEquals("{}", bridge.registration(ACCOUNT, "not-a-uuid", true, true));
    assertEquals(MERCHANT, app().getSharedPreferences("lorratro_partner_push", 0).getString("merchantId", ""));
  }

  @Test public void signOutFromThePageClosesReports() {
    Intent open = shownReport();
    // The bridge uses the application context, so clearing through a new activity's bridge clears
    // the registration the report was shown under.
    bridge(Robolectric.buildActivity(MainActivity.class).setup()).clearRegistration();
    assertFalse(PartnerPushService.canOpen(app(), PartnerPushService.WEEKLY, ACCOUNT, MERCHANT,
      open.getStringExtra("eventKey")));
    assertNull(shadowOf(manager()).getNotification(307));
    assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
  }

  @Test public void tappedReportOpensTheStatsReport() {
    Intent open = shownReport();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Delivers the intent through onNewIntent, as a tap does when the activity already runs.
    controller.newIntent(open);
    assertEquals(APP_URL + "stats", web(controller).getLastLoadedUrl());
  }

  @Test public void reportThatCannotOpenLeavesThePage() {
    Intent open = shownReport();
    // A copy whose event key was never shown must be refused by canOpen, leaving the base URL.
    Intent neverShown = new Intent(open).putExtra("eventKey", "week-13");
    assertEquals(APP_URL, web(Robolectric.buildActivity(MainActivity.class, neverShown).setup()).getLastLoadedUrl());

    // Re-registering with a different merchant id makes the original, once valid, intent stale.
    PartnerPushService.registration(app(), ACCOUNT, ACCOUNT, true, false);
    assertEquals(APP_URL, web(Robolectric.buildActivity(MainActivity.class, open).setup()).getLastLoadedUrl());
  }
}
