/*
 * Launches the app once and checks its first-start state: the dashboard URL loaded, the last
 * content child (the overlay) hidden, the push plugin registered, four runtime permissions
 * requested in one call and a preference flag stored. A second launch then checks that permissions
 * are not asked again.
 */
package com.meltetec.app;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityLaunchTest extends AppTest {
  @Test
  public void launchLoadsDashboardUnderHiddenOverlayAndAsksPermissionsOnce() {
    MainActivity activity = launch();

    assertNotNull(activity.getBridge());
    assertEquals(DASHBOARD_URL, shadowOf(webView(activity)).getLastLoadedUrl());
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay is the last child added to the content view.
    View overlay = content.getChildAt(content.getChildCount() - 1);
    assertEquals(View.GONE, overlay.getVisibility());
    assertNotNull(activity.getBridge().getPlugin("PushNotifications"));

    assertArrayEquals(new String[] {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(activity.getSharedPreferences("meltetec_app", 0).getBoolean("permissions_asked_v1", false));

    // The second launch reads the stored flag and requests nothing.
    assertNull(shadowOf(launch()).getLastRequestedPermission());
  }
}
