/*
 * Drives the offline overlay and page recovery by firing network callbacks, advancing the main
 * looper's virtual clock and answering the app's JavaScript health probe by hand. start launches
 * with ShadowLoadedWebView so Capacitor sees a loaded page, restores the network and answers the
 * first probe, due 20 s after start, with ok. The overlay is the content view's last child; its
 * first child holds the title at 1, the advice at 2, the try-again button at 3 and the settings
 * button at 4. answerProbe hands a result to the last probe's callback, then evaluates a marker
 * script, so a later check can tell whether a fresh probe has run since.
 */
package com.meltetec.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = ShadowLoadedWebView.class)
public class OfflineRecoveryTest extends AppTest {
  /**
   * Marker evaluated after each answer; while it is still the last script, no new probe has been
   * sent.
   */
  private static final String ANSWERED = "// probe answered";
  private MainActivity activity;
  private WebView webView;
  private ConnectivityManager connectivity;
  private Network network;
  private NetworkInfo networkInfo;
  private ViewGroup offlineContent;

  @Before
  public void start() {
    activity = launch();
    webView = webView(activity);
    connectivity = activity.getSystemService(ConnectivityManager.class);
    // Active network and its info are saved so network(true) can restore them after they are
    // cleared.
    network = connectivity.getActiveNetwork();
    networkInfo = connectivity.getActiveNetworkInfo();
    NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
    shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(connectivity).setNetworkCapabilities(network, internet);
    // Fires onAvailable so the app starts from a known online state.
    network(true);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay's inner container, whose children the assertions index by position.
    offlineContent = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    // The check 20 s after start finds a healthy page.
    wait(20000);
    answerProbe("\"ok\"");
  }

  @Test
  public void lostNetworkShowsOfflineScreenAfterThreeSecondsUnlessItComesBack() {
    network(false);
    // The network is back after 2900 ms, before the 3000 ms delay runs out, so the pending show is
    // dropped and the overlay stays hidden even 5000 ms later.
    wait(2900);
    network(true);
    wait(5000);
    assertEquals(View.GONE, overlay().getVisibility());

    network(false);
    // Hidden at 2999 ms and shown at 3000 ms, with the offline wording and no settings button.
    wait(2999);
    assertEquals(View.GONE, overlay().getVisibility());
    wait(1);
    assertOverlay("You're offline", "Acmeshop needs an internet connection", View.GONE);
  }

  @Test
  public void networkBackHidesOverlayAndRecoversOnlyABrokenPage() {
    showOffline();
    network(true);
    assertEquals(View.GONE, overlay().getVisibility());
    answerProbe("\"ok\"");
    // A healthy probe answer needs no reload.
    assertEquals(0, shadowOf(webView).getReloadInvocations());

    showOffline();
    network(true);
    // An error answer reloads the page once.
    answerProbe("\"error\"");
    assertEquals(1, shadowOf(webView).getReloadInvocations());

    webView.loadUrl("data:text/html,failed");
    showOffline();
    network(true);
    // The page sits on a failed data: URL and the probe returns null, so the app loads the
    // dashboard instead of reloading the failed page.
    answerProbe("null");
    assertEquals(DASHBOARD_URL, shadowOf(webView).getLastLoadedUrl());

    webView.loadUrl("https://www.acmeshop.example/orders");
    // Marks the orders page as the last one that finished loading.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    webView.loadUrl("data:text/html,failed");
    showOffline();
    network(true);
    answerProbe("\"empty\"");
    // With an empty answer the app returns to that last finished page, not the dashboard.
    assertEquals("https://www.acmeshop.example/orders", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void tryAgainWaitsForANetworkThenReloadsABrokenPage() {
    showOffline();
    // Try again while the active network is still null only shows a toast and keeps the overlay.
    offlineContent.getChildAt(3).performClick();
    assertEquals("Still offline. Check Wi-Fi or mobile data.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, overlay().getVisibility());

    // The network comes back without any callback, so only the button can notice it.
    shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
    offlineContent.getChildAt(3).performClick();
    assertEquals(View.GONE, overlay().getVisibility());
    answerProbe("\"error\"");
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void webViewErrorShowsDnsAdviceUntilTheHealLoopFindsThePageHealthy() {
    // A request stub: getUrl gives the dashboard URL and every other method answers true.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(DASHBOARD_URL) : true);
    // A host-lookup failure on the dashboard.
    shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
      @Override public int getErrorCode() {
        return WebViewClient.ERROR_HOST_LOOKUP;
      }

      @Override public CharSequence getDescription() {
        return "net::ERR_NAME_NOT_RESOLVED";
      }
    });
    wait(599);
    // At 599 ms after the error the marker is still the last script, so no probe has run; the next
    // millisecond sends one.
    assertEquals(ANSWERED, shadowOf(webView).getLastEvaluatedJavascript());
    wait(1);
    answerProbe("\"error\"");
    wait(2500);
    answerProbe("\"error\"");
    // After two error answers 2500 ms apart the overlay shows the DNS advice with the settings
    // button.
    assertOverlay("Can't reach Acmeshop", "open Settings, search for Private DNS", View.VISIBLE);
    offlineContent.getChildAt(4).performClick();
    // The settings button opens the wireless settings screen.
    assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    wait(2000);
    // While the overlay is up a probe follows every 2000 ms; an error keeps it and an ok answer
    // hides it.
    answerProbe("\"error\"");
    assertEquals(View.VISIBLE, overlay().getVisibility());
    wait(2000);
    answerProbe("\"ok\"");
    assertEquals(View.GONE, overlay().getVisibility());
  }

  @Test
  public void loadedPageHidesOverlayAndCrashedRendererIsReloaded() {
    showOffline();
    // A finished page load hides the overlay straight away.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    assertEquals(View.GONE, overlay().getVisibility());

    // A crashed renderer is reported as handled and the page is reloaded once.
    assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() {
        return true;
      }

      @Override public int rendererPriorityAtExit() {
        return 0;
      }
    }));
    assertEquals(1, shadowOf(webView).getReloadInvocations());
  }

  @Test
  public void pauseDropsPendingShowResumeReconcilesAndDestroyStopsPolling() {
    network(false);
    // Pausing while offline drops the pending show, so nothing appears even after 5000 ms.
    activity.onPause();
    wait(5000);
    assertEquals(View.GONE, overlay().getVisibility());

    activity.onResume();
    showOffline();
    activity.onPause();
    // Resuming under the overlay probes 600 ms later; an error answer keeps it up and an ok answer
    // hides it.
    activity.onResume();
    wait(600);
    answerProbe("\"error\"");
    assertEquals(View.VISIBLE, overlay().getVisibility());
    activity.onPause();
    activity.onResume();
    wait(600);
    answerProbe("\"ok\"");
    assertEquals(View.GONE, overlay().getVisibility());

    showOffline();
    activity.onPause();
    // The network returns while paused, with no callback.
    shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
    activity.onResume();
    // On resume the overlay still shows at 599 ms and is gone at 600 ms, with no probe answered.
    wait(599);
    assertEquals(View.VISIBLE, overlay().getVisibility());
    wait(1);
    assertEquals(View.GONE, overlay().getVisibility());

    // Destroyed under the overlay, the activity leaves no poll behind.
    showOffline();
    activity.onDestroy();
    wait(2000);
    // Once destroyed, nothing is left scheduled on the main looper.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  private View overlay() {
    // The overlay is the parent of the inner container.
    return (View) offlineContent.getParent();
  }

  private void showOffline() {
    network(false);
    // Three seconds offline is enough for the overlay to appear.
    wait(3000);
    assertEquals(View.VISIBLE, overlay().getVisibility());
  }

  private void assertOverlay(String title, String advice, int settingsVisibility) {
    assertEquals(View.VISIBLE, overlay().getVisibility());
    assertEquals(title, ((TextView) offlineContent.getChildAt(1)).getText().toString());
    assertTrue(((TextView) offlineContent.getChildAt(2)).getText().toString().contains(advice));
    // Child 4 is the settings button, shown only for the DNS case.
    assertEquals(settingsVisibility, offlineContent.getChildAt(4).getVisibility());
  }

  /** The phone's part: the default network goes or comes back, and the app's callback hears it. */
  private void network(boolean up) {
    // A null active network info is what the app reads as offline.
    shadowOf(connectivity).setActiveNetworkInfo(up ? networkInfo : null);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      // Every registered callback hears the change, as from the system.
      if (up) callback.onAvailable(network); else callback.onLost(network);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page's part: answers the app's health probe, then marks it answered. */
  private void answerProbe(String result) {
    ShadowWebView page = shadowOf(webView);
    // A probe script contains net::err and the marker does not, so this fails unless a fresh probe
    // ran since the last answer.
    assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("net::err"));
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    // Leaves the marker as the last evaluated script.
    webView.evaluateJavascript(ANSWERED, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void wait(int millis) {
    // Advances virtual time and runs each main-looper task that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
