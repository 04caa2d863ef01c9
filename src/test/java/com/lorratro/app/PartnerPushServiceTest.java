/*
 * Tests how PartnerPushService turns pushes into notifications: which messages are posted, what a
 * posted notification shows and opens, which are dropped, and how a refreshed token reaches the
 * next registration. Before each test Firebase is started through its init provider and
 * POST_NOTIFICATIONS is granted, and Firebase instances are cleared after. The static ids and
 * helpers are shared with MainActivityTest. report builds a payload that is valid for the
 * registered account and merchant, so each case changes only the fields it is about.
 */
package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartnerPushServiceTest {
  static final String ACCOUNT = "11111111-2222-3333-4444-555555555555";
  static final String MERCHANT = "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee";

  /** Plays the device: Firebase starts with the process, and reports are allowed. */
  @Before public void startProcess() {
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorratro.commercant.firebaseinitprovider");
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After public void stopProcess() {
    FirebaseApp.clearInstancesForTest();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static NotificationManager manager() {
    return (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
  }

  /** A report's data for the registered merchant, with the given key and value pairs changed. */
  static Map<String, String> report(String type, String eventKey, String... changes) {
    Map<String, String> data = new HashMap<>();
    data.put("route", "stats");
    data.put("type", type);
    data.put("accountId", ACCOUNT);
    data.put("merchantId", MERCHANT);
    data.put("eventKey", eventKey);
    data.put("title", "Votre bilan");
    data.put("body", "42 visites cette semaine");
    // One hour ahead, so the default payload has not expired when it arrives.
    data.put("expiresAt", String.valueOf(System.currentTimeMillis() + 3_600_000L));
    // changes are read as key and value pairs: ("title", "") empties the title, a null value is
    // stored as null, and an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < changes.length; i += 2) data.put(changes[i], changes[i + 1]);
    return data;
  }

  static void receive(Map<String, String> data) {
    // Each message gets a freshly created service, so anything the service remembers between
    // messages, such as the event keys behind the second "g" check, must outlive the instance.
    Robolectric.buildService(PartnerPushService.class).create().get()
      .onMessageReceived(new RemoteMessage.Builder("device").setData(data).build());
  }

  @Test public void reportPushPostsNotificationThatOpensTheReport() {
    PartnerPushService.registration(app(), ACCOUNT, MERCHANT, true, false);
    receive(report(PartnerPushService.WEEKLY, "week-12"));

    Notification posted = shadowOf(manager()).getNotification(307);
    assertEquals(PartnerPushService.CHANNEL, posted.getChannelId());
    assertEquals("Votre bilan", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("42 visites cette semaine", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_partner_notification, posted.getSmallIcon().getResId());
    Intent open = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(PartnerPushService.OPEN_REPORT, open.getAction());
    // The posted report's key for this account and merchant is now accepted by canOpen.
    assertTrue(PartnerPushService.canOpen(app(), PartnerPushService.WEEKLY, ACCOUNT, MERCHANT, "week-12"));

    PartnerPushService.registration(app(), ACCOUNT, MERCHANT, true, true);
    receive(report(PartnerPushService.SCAN, "scan-1"));
    assertNotNull(shadowOf(manager()).getNotification(308));
    // The scan report takes its own id and leaves the weekly one posted.
    assertNotNull(shadowOf(manager()).getNotification(307));
  }

  @Test public void reportPushIsDroppedWhenItBreaksARule() {
    PartnerPushService.registration(app(), ACCOUNT, MERCHANT, true, false);
    // Each payload breaks one rule: expired, no expiry, empty title, a 201-character title, a
    // merchant other than the registered one, and a scan report while scan is off.
    for (Map<String, String> data : List.of(
      report(PartnerPushService.WEEKLY, "a", "expiresAt", "0"),
      report(PartnerPushService.WEEKLY, "b", "expiresAt", null),
      report(PartnerPushService.WEEKLY, "c", "title", ""),
      report(PartnerPushService.WEEKLY, "d", "title", "x".repeat(201)),
      report(PartnerPushService.WEEKLY, "e", "merchantId", ACCOUNT),
      report(PartnerPushService.SCAN, "f"))) receive(data);
    assertEquals(0, shadowOf(manager()).size());

    receive(report(PartnerPushService.WEEKLY, "g"));
    assertEquals(1, shadowOf(manager()).size());
    // Clearing the notification does not let the same event key be posted again.
    manager().cancelAll();
    receive(report(PartnerPushService.WEEKLY, "g"));
    assertEquals(0, shadowOf(manager()).size());
  }

  @Test public void refreshedTokenIsReturnedByNextRegistration() throws Exception {
    // The token arrives before any registration and still shows up in the next one.
    Robolectric.buildService(PartnerPushService.class).create().get().onNewToken("token-2");
    String json = PartnerPushService.registration(app(), ACCOUNT, MERCHANT, true, false);
    assertEquals("token-2", new JSONObject(json).getString("token"));
  }
}
