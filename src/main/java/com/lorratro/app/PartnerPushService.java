/*
 * Shows merchant report notifications received through Firebase Cloud Messaging and tracks which
 * account and establishment this installation is registered for. registration stores the account,
 * the establishment and the per-type switches in private preferences, turns token auto-init on or
 * off, and returns a JSON status; clearRegistration erases the account, establishment and
 * switches. onMessageReceived passes the message data to showReport, which rechecks recipient,
 * type switch, permission and expiry before posting, then records a delivery key. canOpen later
 * accepts a report tap only if that key was recorded for the current recipient. registration,
 * clearRegistration, canOpen and showReport are synchronized on the class, so their preference
 * reads and writes do not interleave.
 */
package com.lorratro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications locales des bilans commerçant.
 */
public final class PartnerPushService extends FirebaseMessagingService {
  static final String CHANNEL = "lorratro_partner_reports";
  static final String OPEN_REPORT = "com.lorratro.commercant.OPEN_REPORT";
  static final String WEEKLY = "partner_weekly_report";
  static final String SCAN = "partner_scan_success";

  /**
   * Project id the default Firebase app must report before push counts as available.
   */
  private static final String SENDER_PROJECT = "dclicapp-usagers";
  /**
   * Fixed notification ids: each report type keeps at most one notification, so a newer report of
   * a type replaces the one shown, and cancelReport targets them by id.
   */
  private static final int WEEKLY_ID = 307;
  private static final int SCAN_ID = 308;
  private static final Set<String> NO_REPORTS = Collections.emptySet();

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("lorratro_partner_push", MODE_PRIVATE);
  }

  /**
   * getInstance throws IllegalStateException when no default Firebase app was initialized, which
   * is reported as unavailable.
   */
  static boolean available(Context context) {
    try {
      FirebaseApp app = FirebaseApp.getInstance();
      return context.getPackageName().equals(BuildConfig.APPLICATION_ID)
        && SENDER_PROJECT.equals(app.getOptions().getProjectId());
    } catch (IllegalStateException ignored) {
      return false;
    }
  }

  /**
   * Accepts only hex identifiers of 36 characters grouped 8-4-4-4-12 by hyphens; null fails.
   */
  private static boolean isId(String value) {
    return value != null && value.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
  }

  static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "Notifications Déclic Partenaire",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription("Bilans et validations de votre établissement");
    manager.createNotificationChannel(channel);
  }

  /** Lecture pure, sans demande implicite ni inscription FCM. */
  static boolean permissionGranted(Context context) {
    // The first failing gate returns false: the runtime permission on Android 13 and later, the
    // app-wide switch on 7.0 and later, then the channel importance on 8.0 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled())) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    // A channel not yet created counts as allowed, since createChannel makes it with default
    // importance.
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /** Cette opération n'active l'inscription que si la permission est déjà donnée. */
  static synchronized String registration(
    Context context,
    String accountId,
    String merchantId,
    boolean weeklyEnabled,
    boolean scanEnabled
  ) {
    // Malformed ids return an empty JSON object before any preference, channel or token change.
    if (!isId(accountId) || !isId(merchantId)) return "{}";
    boolean available = available(context);
    if (available) createChannel(context);
    boolean permitted = available && permissionGranted(context);
    // The stored switches keep the user's choice, but the returned flags and the token sync also
    // require permission, so a later grant takes effect on the next call.
    boolean weeklyReports = permitted && weeklyEnabled;
    boolean scanReports = permitted && scanEnabled;
    SharedPreferences values = prefs(context);
    String installationId = values.getString("installationId", "");
    // The installation id is created once and reused across calls and recipient changes;
    // clearRegistration keeps it.
    if (installationId.isEmpty()) installationId = UUID.randomUUID().toString();
    // Must be read before the edit below overwrites the stored ids; afterwards every call would
    // look like the same recipient.
    boolean sameRecipient = sameRecipient(values, accountId, merchantId);
    values.edit()
      .putString("installationId", installationId)
      .putString("accountId", accountId)
      .putString("merchantId", merchantId)
      .putBoolean("weeklyEnabled", weeklyEnabled)
      .putBoolean("scanEnabled", scanEnabled)
      .apply();
    // Un changement de compte ou d'établissement ne garde jamais l'ancien droit.
    if (!sameRecipient || !weeklyReports) cancelReport(context, WEEKLY_ID);
    if (!sameRecipient || !scanReports) cancelReport(context, SCAN_ID);
    // Token auto-init follows whether any report type is effectively on.
    if (available) syncToken(context.getApplicationContext(), weeklyReports || scanReports);
    try {
      // The token is whatever onNewToken or the last getToken success stored, possibly empty while
      // a request is still pending.
      return new JSONObject()
        .put("available", available)
        .put("permissionGranted", permitted)
        .put("installationId", installationId)
        .put("enabled", weeklyReports)
        .put("scanEnabled", scanReports)
        .put("token", available ? values.getString("token", "") : "")
        .toString();
    } catch (JSONException error) {
      return "{}";
    }
  }

  /**
   * Starts at minus one minute so the first request passes the 30-second gate even right after
   * boot: with elapsedRealtime 0, 0 - (-60000) = 60000.
   */
  private static long lastTokenRequest = -60_000L;

  private static void syncToken(Context context, boolean enabled) {
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    if (messaging.isAutoInitEnabled() != enabled) messaging.setAutoInitEnabled(enabled);
    if (!enabled) return;
    long now = SystemClock.elapsedRealtime();
    // Au plus une demande de jeton toutes les 30 secondes.
    if (now - lastTokenRequest < 30_000L) return;
    lastTokenRequest = now;
    // The token arrives asynchronously and is stored for the next registration result.
    messaging.getToken().addOnSuccessListener(token ->
      prefs(context).edit().putString("token", token).apply());
  }

  /**
   * Leaves installationId, token and delivered keys in place, but without stored ids and switches,
   * sameRecipient and acceptsType fail until the next registration.
   */
  static synchronized void clearRegistration(Context context) {
    prefs(context).edit()
      .remove("accountId")
      .remove("merchantId")
      .remove("weeklyEnabled")
      .remove("scanEnabled")
      .apply();
    cancelReport(context, WEEKLY_ID);
    cancelReport(context, SCAN_ID);
    if (available(context)) syncToken(context, false);
  }

  /**
   * With nothing stored, the empty default never matches a well-formed id, so this is false.
   */
  private static boolean sameRecipient(SharedPreferences values, String accountId, String merchantId) {
    return isId(accountId) && isId(merchantId)
      && accountId.equals(values.getString("accountId", ""))
      && merchantId.equals(values.getString("merchantId", ""));
  }

  /**
   * For account A, establishment M, the weekly type and event e1, this gives
   * A:M:partner_weekly_report:e1; including the recipient keeps a report shown for one
   * establishment from opening under another.
   */
  private static String deliveryKey(String accountId, String merchantId, String type, String eventKey) {
    return accountId + ":" + merchantId + ":" + type + ":" + eventKey;
  }

  private static boolean isEventKey(String value) {
    return value != null && value.matches("[0-9A-Za-z._:-]{1,200}");
  }

  /**
   * Unknown types, null included, are rejected; each known type is gated by its stored switch,
   * false if never registered.
   */
  private static boolean acceptsType(SharedPreferences values, String type) {
    return WEEKLY.equals(type)
      ? values.getBoolean("weeklyEnabled", false)
      : SCAN.equals(type) && values.getBoolean("scanEnabled", false);
  }

  /**
   * Checks that a tapped report was delivered on this installation to the current recipient and
   * that its type is still enabled.
   */
  static synchronized boolean canOpen(
    Context context,
    String type,
    String accountId,
    String merchantId,
    String eventKey
  ) {
    SharedPreferences values = prefs(context);
    return acceptsType(values, type)
      && sameRecipient(values, accountId, merchantId)
      && isEventKey(eventKey)
      && values.getStringSet("delivered", NO_REPORTS)
        .contains(deliveryKey(accountId, merchantId, type, eventKey));
  }

  private static void cancelReport(Context context, int id) {
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(id);
  }

  /**
   * Tokens pushed by Firebase are stored even without a registration; registration only returns
   * them when push is available.
   */
  @Override public void onNewToken(String token) {
    prefs(this).edit().putString("token", token).apply();
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    showReport(this, message.getData());
  }

  private static synchronized void showReport(Context context, Map<String, String> data) {
    String type = data.get("type");
    // Messages whose route is not stats are ignored, as is everything when push is unavailable.
    if (!"stats".equals(data.get("route")) || !available(context)) return;
    SharedPreferences values = prefs(context);
    String accountId = data.get("accountId");
    String merchantId = data.get("merchantId");
    String eventKey = data.get("eventKey");
    if (!sameRecipient(values, accountId, merchantId) || !isEventKey(eventKey)
      || !acceptsType(values, type) || !permissionGranted(context)) return;
    String title = data.get("title");
    String body = data.get("body");
    // The title must be 1 to 200 characters and the body 1 to 1800; missing or empty values drop
    // the message.
    if (title == null || title.isEmpty() || title.length() > 200
      || body == null || body.isEmpty() || body.length() > 1800) return;
    long expiresAt;
    try {
      // A missing expiresAt also makes parseLong throw NumberFormatException, so the message is
      // dropped; the value is compared with epoch milliseconds.
      expiresAt = Long.parseLong(data.get("expiresAt"));
    } catch (NumberFormatException error) {
      return;
    }
    if (expiresAt <= System.currentTimeMillis()) return;
    String key = deliveryKey(accountId, merchantId, type, eventKey);
    Set<String> delivered = new LinkedHashSet<>(values.getStringSet("delivered", NO_REPORTS));
    // A repeat of the same event for the same recipient and type is not shown again.
    if (delivered.contains(key)) return;
    createChannel(context);
    Intent open = new Intent(context, MainActivity.class)
      .setAction(OPEN_REPORT)
      .putExtra("type", type)
      .putExtra("accountId", accountId)
      .putExtra("merchantId", merchantId)
      .putExtra("eventKey", eventKey)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // With the notification id as request code, FLAG_UPDATE_CURRENT makes the newest report of a
    // type replace the extras of the previous PendingIntent of that type.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
    int notificationId = WEEKLY.equals(type) ? WEEKLY_ID : SCAN_ID;
    PendingIntent content = PendingIntent.getActivity(context, notificationId, open, flags);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(context, CHANNEL)
      : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.ic_partner_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setContentIntent(content)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setAutoCancel(true);
    // Before 8.0 there is no channel, so sound and vibration come from the notification defaults.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_ALL);
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    try {
      manager.notify(notificationId, builder.build());
      // The key is recorded only after notify succeeds, so a failed post can be shown by a
      // redelivered message; the set is then trimmed to 24 entries by removing the first element
      // in iteration order.
      delivered.add(key);
      while (delivered.size() > 24) delivered.remove(delivered.iterator().next());
      values.edit().putStringSet("delivered", delivered).apply();
    } catch (SecurityException ignored) {
      // La permission a pu être retirée entre la vérification et l'affichage.
    }
  }
}
