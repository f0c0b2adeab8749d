/*
 * Checks the messaging service from both ends: tokens and messages must reach page listeners
 * registered through the bridge, and each message must show a notification on the high-importance
 * order channel. receive builds a RemoteMessage, runs the main looper and looks the notification
 * up by messageId.hashCode(), the id the service posts it under. The tap tests feed the
 * notification's saved intent to MainActivity, both as a cold start and as a new intent to an open
 * activity, and read the URL the WebView loaded.
 */
package com.meltetec.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeltetecMessagingServiceTest extends AppTest {
  private MainActivity activity;
  private MeltetecMessagingService service;
  private ShadowNotificationManager notifications;

  @Before
  public void start() {
    activity = launch();
    // setupService creates the service and runs its onCreate, as the system would before
    // delivering messages.
    service = Robolectric.setupService(MeltetecMessagingService.class);
    notifications = shadowOf(service.getSystemService(NotificationManager.class));
  }

  @Test
  public void newTokenReachesThePage() throws Exception {
    // The page registers a registration listener through the bridge before any token arrives.
    postToBridge(activity, "PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
    service.onNewToken("token-1");
    // Runs work posted to the main looper before the last evaluated script is read.
    shadowOf(Looper.getMainLooper()).idle();
    String toPage = shadowOf(webView(activity)).getLastEvaluatedJavascript();
    assertTrue(toPage, toPage.contains("\"value\":\"token-1\""));
  }

  @Test
  public void orderMessageReachesThePageAndShowsAnOrderNotification() throws Exception {
    postToBridge(activity, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
    Notification shown = receive("m1", Map.of("notification_title", "Order #42",
      "order_summary", "2 items, 12.50", "order_items", "2 x Tea\n  \n1 x Cake\n", "path", "/orders/42"));
    String toPage = shadowOf(webView(activity)).getLastEvaluatedJavascript();
    assertTrue(toPage, toPage.contains("\"id\":\"m1\""));

    NotificationManager manager = service.getSystemService(NotificationManager.class);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("meltetec_orders").getImportance());
    assertEquals("meltetec_orders", shown.getChannelId());
    assertEquals("Order #42", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("2 items, 12.50", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertArrayEquals(new CharSequence[] {"2 x Tea", "1 x Cake"}, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    assertEquals(Color.rgb(28, 85, 55), shown.color);
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    ShadowPendingIntent tap = shadowOf(shown.contentIntent);
    // The request code is the message id's hash, so taps for different messages keep separate
    // pending intents.
    assertEquals("m1".hashCode(), tap.getRequestCode());
    assertEquals("/orders/42", tap.getSavedIntent().getStringExtra("path"));
    // Masks out every other flag, so only these two are required.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
      tap.getSavedIntent().getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  @Test
  public void missingOrBlankValuesFallBackAndTheSameMessageIdReplaces() {
    // A whitespace-only title falls back to the default title, while notification_body serves as
    // text when no order_summary is given.
    Notification shown = receive("m2", Map.of("notification_title", "  ", "notification_body", "Table 4"));
    assertEquals("Acmeshop \u00b7 New order", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Table 4", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Same message id with a blank summary: the text falls back to its default and the
    // notification replaces the first, leaving one.
    shown = receive("m2", Map.of("order_summary", " "));
    assertEquals("A new order is ready.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(1, notifications.size());
  }

  @Test
  public void tapOpensItsPathWhenItStartsTheAppAndWhileItIsOpen() {
    Intent tap = shadowOf(receive("m3", Map.of("path", "/orders/42")).contentIntent).getSavedIntent();
    // Cold start from a tap: the path is joined onto the site's base URL.
    MainActivity started = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals("https://www.acmeshop.example/orders/42", shadowOf(webView(started)).getLastLoadedUrl());

    ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
    // A tap with no path sends the open activity back to the dashboard.
    open.newIntent(shadowOf(receive("m4", Map.of()).contentIntent).getSavedIntent());
    assertEquals(DASHBOARD_URL, shadowOf(webView(open.get())).getLastLoadedUrl());
    // A path without a leading slash still gets exactly one slash after the host.
    open.newIntent(shadowOf(receive("m5", Map.of("path", "orders/43")).contentIntent).getSavedIntent());
    assertEquals("https://www.acmeshop.example/orders/43", shadowOf(webView(open.get())).getLastLoadedUrl());
  }

  /** Delivers a message to the service as Firebase does and returns the notification it shows. */
  private Notification receive(String messageId, Map<String, String> data) {
    // The sender address is arbitrary; only the message id and data are read.
    service.onMessageReceived(new RemoteMessage.Builder("orders@fcm.example").setMessageId(messageId).setData(data).build());
    shadowOf(Looper.getMainLooper()).idle();
    return notifications.getNotification(messageId.hashCode());
  }
}
