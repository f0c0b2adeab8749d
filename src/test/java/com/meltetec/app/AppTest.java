package com.meltetec.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as the launcher would. The host gets the phone's
 * WebView package (Robolectric has none) and the ServiceWorkerController shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppTest {
  static final String DASHBOARD_URL = "https://www.acmeshop.example/dashboard";

  @Before
  public void installWebView() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
  }

  /** Launches the activity that the manifest declares as the launcher. */
  static MainActivity launch() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.meltetec.app");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /**
   * Sends a message to the native side as the page does, through Capacitor's androidBridge, waits
   * for the plugin thread and the main looper, and returns the last script sent back to the page.
   */
  static String postToBridge(MainActivity activity, String pluginId, String methodName, String options)
      throws InterruptedException {
    MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + pluginId
      + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    CountDownLatch pluginThreadDone = new CountDownLatch(1);
    activity.getBridge().execute(pluginThreadDone::countDown);
    assertTrue(pluginThreadDone.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView(activity)).getLastEvaluatedJavascript();
  }
}
