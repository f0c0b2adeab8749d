/*
 * Receives Firebase push tokens and messages and shows each message as a high-importance order
 * notification. Tokens and messages are first passed to the Capacitor push plugin, so the web
 * layer sees them as well. The title, summary and item lines come from the data payload, with
 * fixed text wherever a field is missing or blank. Tapping the notification opens MainActivity
 * with the payload's "path" extra, which that activity resolves against its dashboard URL.
 */
package com.meltetec.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MeltetecMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL_ID = "meltetec_orders";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    PushNotificationsPlugin.onNewToken(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    // The message is forwarded before the local notification is built, so JavaScript listeners get
    // it whatever happens afterwards.
    PushNotificationsPlugin.sendRemoteMessage(message);

    Map<String, String> data = message.getData();
    String title = valueOr(data.get("notification_title"), "Acmeshop \u00b7 New order");
    // The summary falls back from order_summary to notification_body to fixed text. A blank value
    // counts as missing at each step.
    String summary = valueOr(data.get("order_summary"), valueOr(data.get("notification_body"), "A new order is ready."));
    String items = valueOr(data.get("order_items"), "");

    ensureOrderChannel();
    Intent open = new Intent(this, MainActivity.class);
    // When the payload has no path the extra is null, and MainActivity.onNewIntent then loads
    // nothing.
    open.putExtra("path", data.get("path"));
    // With CLEAR_TOP and SINGLE_TOP a running MainActivity is reused, and the intent arrives
    // through onNewIntent.
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // A request code per message keeps FLAG_UPDATE_CURRENT from overwriting another notification's
    // path extra. FLAG_IMMUTABLE is required from API 31.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      notificationId(message),
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.InboxStyle details = new NotificationCompat.InboxStyle()
      .setBigContentTitle(title)
      .setSummaryText(summary);
    if (!items.isEmpty()) {
      // Each newline-separated entry becomes one inbox line, and whitespace-only lines are
      // skipped.
      for (String line : items.split("\\n")) {
        if (!line.trim().isEmpty()) details.addLine(line);
      }
    }

    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_meltetec)
      .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_logo))
      .setColor(getColor(R.color.meltetec_notification_accent))
      .setContentTitle(title)
      .setContentText(summary)
      .setStyle(details)
      .setContentIntent(pendingIntent)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH);

    NotificationManagerCompat.from(this).notify(notificationId(message), notification.build());
  }

  private void ensureOrderChannel() {
    // Notification channels exist only from API 26. Recreating an existing channel on each message
    // does not reset importance the user has changed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "New orders",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Immediate alerts for newly created orders");
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
  }

  private int notificationId(RemoteMessage message) {
    String messageId = message.getMessageId();
    // Messages with an ID get a stable value from its hash. Without an ID the current time, cast
    // to int, is used instead.
    return messageId == null ? (int) System.currentTimeMillis() : messageId.hashCode();
  }

  private String valueOr(String value, String fallback) {
    // Returns a non-blank value unchanged, without trimming it.
    return value == null || value.trim().isEmpty() ? fallback : value;
  }
}
