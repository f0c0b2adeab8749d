package com.meltetec.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
  private static final String DASHBOARD_URL = "https://www.acmeshop.example/dashboard";
  // How long connectivity must stay unusable before the offline view is shown.
  private static final long OFFLINE_GRACE_PERIOD_MS = 3000;
  /**
   * Changing this key would prompt every existing user again.
   */
  private static final String PERMISSIONS_ASKED_KEY = "permissions_asked_v1";
  private ActivityResultLauncher<String[]> permissionLauncher;
  // Returns "error" when the page shows a network error text, "empty" when there
  // is no body or a fully loaded body has no elements, and "ok" otherwise.
  private static final String PAGE_HEALTH_JS =
    "(function(){" +
    "var b=document.body;" +
    "if(!b)return 'empty';" +
    "var t=(b.innerText||'').toLowerCase();" +
    "if(t.indexOf('net::err')>=0||t.indexOf('webpage not available')>=0)return 'error';" +
    "return (document.readyState==='complete'&&b.childElementCount===0)?'empty':'ok';})()";
  private WebView webView;
  private View offlineView;
  private TextView offlineTitle;
  private TextView offlineMessage;
  private Button offlineSettings;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  private Handler networkHandler;
  private Runnable showOfflineRunnable;
  // Set while the offline overlay is shown.
  private boolean wasOffline;
  // The last https page that finished loading. Recovery loads this when the
  // WebView's current URL is not an https page.
  private String lastGoodUrl;
  private boolean isForeground;
  // While the overlay is visible, polls every 2 s and hides it once the network
  // is usable and the page looks healthy.
  private final Runnable healRunnable = new Runnable() {
    // Each run reposts itself every 2 s. The loop ends when a run finds the overlay hidden, because
    // that run returns before reposting, or when onDestroy removes it.
    @Override public void run() {
      if (offlineView == null || offlineView.getVisibility() != View.VISIBLE) return;
      if (hasUsableNetwork() && webView != null) {
        webView.evaluateJavascript(PAGE_HEALTH_JS, s -> {
          if (!isBroken(s)) runOnUiThread(MainActivity.this::hideOfflineView);
        });
      }
      // The probe is asynchronous, so the next poll is queued whether or not this one has
      // answered.
      networkHandler.postDelayed(this, 2000);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registers the in-app update plugin. super.onCreate builds the bridge, so this comes first.
    registerPlugin(AppUpdatePlugin.class);
    super.onCreate(savedInstanceState);
    // The launcher has to be registered during onCreate, before the activity starts. The result is
    // ignored, and no request is repeated.
    permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
    FrameLayout root = findViewById(android.R.id.content);

    // Find Capacitor's WebView in the content tree and lay the offline screen over it.
    webView = findWebView(root);

    // Added after the bridge's views, so FrameLayout draws the overlay on top of the WebView.
    offlineView = createOfflineView();
    offlineView.setVisibility(View.GONE);
    root.addView(offlineView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    networkHandler = new Handler(Looper.getMainLooper());
    // Re-checks foreground and connectivity when it fires, because either can change during the
    // grace period.
    showOfflineRunnable = () -> {
      if (isForeground && !hasUsableNetwork() && offlineView != null) showOfflineView();
    };

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    if (webView != null) {
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    // On a WebView error, re-check the page shortly; on a successful load, hide
    // the overlay and remember the URL; on a renderer crash, reload.
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onReceivedError(WebView view) {
        scheduleBlankCheck();
      }

      @Override
      public void onPageLoaded(@NonNull WebView view) {
        hideOfflineView();
        // Only https pages that loaded count as a recovery target.
        String url = view.getUrl();
        if (url != null && url.startsWith("https://")) lastGoodUrl = url;
      }

      @Override
      public boolean onRenderProcessGone(@NonNull WebView view, @NonNull RenderProcessGoneDetail detail) {
        // Returning true keeps the app alive after a renderer crash; reloading
        // starts a new render process.
        view.reload();
        return true;
      }
    });

    applySystemBars();
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    observeNetwork();
    updateConnectionState();
    // Check once after startup whether the page rendered blank or as an error page.
    networkHandler.postDelayed(this::checkForBlankPage, 20000);
    askForPermissionsOnce();
  }

  // A tapped order notification carries the page path to open, resolved against the dashboard.
  // BridgeActivity hands the launch intent here too once the bridge is up, so a tap that starts the
  // app lands on the same path.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String path = intent.getStringExtra("path");
    if (path != null) getBridge().getWebView().loadUrl(URI.create(DASHBOARD_URL).resolve(path).toString());
  }

  private void askForPermissionsOnce() {
    SharedPreferences prefs = getSharedPreferences("meltetec_app", MODE_PRIVATE);
    if (prefs.getBoolean(PERMISSIONS_ASKED_KEY, false)) return;
    List<String> needed = new ArrayList<>();
    addIfMissing(needed, Manifest.permission.RECORD_AUDIO);
    addIfMissing(needed, Manifest.permission.CAMERA);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      addIfMissing(needed, Manifest.permission.POST_NOTIFICATIONS);
      addIfMissing(needed, Manifest.permission.READ_MEDIA_IMAGES);
    } else {
      addIfMissing(needed, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    // The flag is saved before the request launches, so a dismissed dialog is never shown again.
    prefs.edit().putBoolean(PERMISSIONS_ASKED_KEY, true).apply();
    if (!needed.isEmpty()) permissionLauncher.launch(needed.toArray(new String[0]));
  }

  private void addIfMissing(List<String> needed, String permission) {
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      needed.add(permission);
    }
  }

  @Override
  public void onPause() {
    // A show still pending from the grace period is dropped while in the background.
    isForeground = false;
    if (networkHandler != null && showOfflineRunnable != null) {
      networkHandler.removeCallbacks(showOfflineRunnable);
    }
    // Write pending cookies to disk.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    isForeground = true;
    if (networkHandler != null) {
      networkHandler.removeCallbacks(showOfflineRunnable);
      // Give the WebView a moment after resuming, then reconcile the overlay
      // with the actual connectivity.
      networkHandler.postDelayed(this::reconcileOfflineState, 600);
    }
  }

  // Runs shortly after resume. With a usable network the overlay is hidden, and
  // if it was showing, the page is reloaded when it is still broken. Without a
  // network the overlay is only hidden if the page itself looks healthy.
  private void reconcileOfflineState() {
    if (!isForeground || webView == null || offlineView == null) return;
    if (hasUsableNetwork()) {
      boolean overlayShown = offlineView.getVisibility() == View.VISIBLE;
      hideOfflineView();
      // Only refresh when the overlay was covering a page we should load.
      if (overlayShown) reloadIfBroken();
    } else {
      // No usable network
      webView.evaluateJavascript(PAGE_HEALTH_JS, s -> {
        if (!isBroken(s)) runOnUiThread(this::hideOfflineView);
      });
    }
  }

  @Override
  public void onStop() {
    CookieManager.getInstance().flush();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    CookieManager.getInstance().flush();
    if (networkHandler != null && showOfflineRunnable != null) {
      networkHandler.removeCallbacks(showOfflineRunnable);
      networkHandler.removeCallbacks(healRunnable);
    }
    if (connectivityManager != null && networkCallback != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (IllegalArgumentException ignored) {
      }
    }
    super.onDestroy();
  }

  // Watches default network transitions and swaps between live WebView and offline screen.
  private void observeNetwork() {
    if (connectivityManager == null) return;
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override public void onAvailable(@NonNull Network network) {
        updateConnectionState();
      }

      @Override public void onLost(@NonNull Network network) {
        updateConnectionState();
      }

      @Override public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
        updateConnectionState();
      }
    };
    // Callbacks can arrive off the main thread; updateConnectionState moves the work onto the UI
    // thread.
    connectivityManager.registerDefaultNetworkCallback(networkCallback);
  }

  private void updateConnectionState() {
    runOnUiThread(() -> {
      boolean online = hasUsableNetwork();
      if (networkHandler != null && showOfflineRunnable != null) {
        // Cancelling first means a network that comes back inside the grace period never shows the
        // overlay. For example, lost at 0 s and back at 1 s shows nothing.
        networkHandler.removeCallbacks(showOfflineRunnable);
      }
      if (online) {
        boolean overlayShown = offlineView.getVisibility() == View.VISIBLE;
        hideOfflineView();
        // Only reload when the offline overlay was actually covering a page;
        // a callback can fire while a good page is on screen.
        if (overlayShown) reloadIfBroken();
      } else {
        // Every offline callback restarts the 3 s wait, because the pending show was just removed
        // above.
        if (offlineView.getVisibility() != View.VISIBLE && networkHandler != null && showOfflineRunnable != null) {
          // Wait out a brief gap before showing the offline view.
          networkHandler.postDelayed(showOfflineRunnable, OFFLINE_GRACE_PERIOD_MS);
        }
      }
    });
  }

  private void applySystemBars() {
    boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
      == Configuration.UI_MODE_NIGHT_YES;
    Window window = getWindow();
    window.setStatusBarColor(dark ? Color.rgb(22, 23, 22) : Color.rgb(227, 232, 228));
    window.setNavigationBarColor(dark ? Color.rgb(15, 16, 15) : Color.rgb(244, 242, 240));

    WindowInsetsControllerCompat controller =
      WindowCompat.getInsetsController(window, window.getDecorView());
    controller.setAppearanceLightStatusBars(!dark);
    controller.setAppearanceLightNavigationBars(!dark);
  }

  // Re-checks the page shortly after a WebView error.
  private void scheduleBlankCheck() {
    networkHandler.postDelayed(this::checkForBlankPage, 600);
  }

  private void checkForBlankPage() {
    // Nothing to do while the overlay is already up; the heal loop owns that state.
    if (!isForeground || webView == null || offlineView.getVisibility() == View.VISIBLE) return;
    webView.evaluateJavascript(PAGE_HEALTH_JS, s -> {
      if (!isBroken(s)) return;
      // A page can look blank for a moment while it is still loading.
      // Check again before showing the offline view.
      networkHandler.postDelayed(() -> {
        if (!isForeground || webView == null || offlineView.getVisibility() == View.VISIBLE) return;
        webView.evaluateJavascript(PAGE_HEALTH_JS, s2 -> {
          if (isBroken(s2) && isForeground) runOnUiThread(this::showOfflineView);
        });
      }, 2500);
    });
  }

  // Interprets a PAGE_HEALTH_JS result; a missing result counts as broken.
  private boolean isBroken(String healthResult) {
    // evaluateJavascript returns a JSON value, so the probe's answer arrives quoted, e.g. "ok"
    // including the quotes. That is why contains is used, and why the text null stands for a
    // script that returned nothing.
    return healthResult == null
      || healthResult.contains("error")
      || healthResult.contains("empty")
      || healthResult.equals("null");
  }

  // Reloads only when the page probe reports a broken page. An https page is
  // reloaded in place; otherwise the last good URL or the dashboard is loaded.
  private void reloadIfBroken() {
    if (webView == null) return;
    webView.evaluateJavascript(PAGE_HEALTH_JS, s -> {
      if (!isBroken(s)) return;
      runOnUiThread(() -> {
        String current = webView.getUrl();
        // A non-https URL, such as a failed or local page, is replaced by the last good page, or
        // by the dashboard when none loaded yet.
        if (current != null && current.startsWith("https://")) {
          webView.reload();
        } else {
          webView.loadUrl(lastGoodUrl != null ? lastGoodUrl : DASHBOARD_URL);
        }
      });
    });
  }

  private void showOfflineView() {
    // A network that claims internet while the page is broken gets the DNS advice and the settings
    // button. Without a network, only the plain offline text is shown.
    boolean reachable = hasUsableNetwork();
    offlineTitle.setText(reachable ? "Can't reach Acmeshop" : "You're offline");
    offlineMessage.setText(reachable
      ? "Your network can't find acmeshop.example right now. This is common on Airtel and Robi. Fix it in a few seconds: open Settings, search for Private DNS, choose Private DNS provider hostname and enter dns.google."
      : "Acmeshop needs an internet connection to keep your business live. Check your connection and try again.");
    offlineSettings.setVisibility(reachable ? View.VISIBLE : View.GONE);
    offlineView.setVisibility(View.VISIBLE);
    wasOffline = true;
    // Keep polling so the overlay clears on its own once the page recovers.
    networkHandler.removeCallbacks(healRunnable);
    networkHandler.postDelayed(healRunnable, 2000);
  }

  private void hideOfflineView() {
    offlineView.setVisibility(View.GONE);
    wasOffline = false;
  }

  // True when there is an active network with internet capability; assumes
  // online when no ConnectivityManager is available.
  private boolean hasUsableNetwork() {
    if (connectivityManager == null) return true;
    Network network = connectivityManager.getActiveNetwork();
    if (network == null) return false;
    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
    // This only reports that the network claims internet access; it does not prove the site is
    // reachable.
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  private View createOfflineView() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(247, 244, 238));

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    content.setPadding(dp(36), dp(32), dp(36), dp(32));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.meltetec_mark);
    logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    content.addView(logo, new LinearLayout.LayoutParams(dp(86), dp(86)));

    offlineTitle = new TextView(this);
    offlineTitle.setText("You're offline");
    offlineTitle.setTextColor(Color.rgb(19, 50, 34));
    offlineTitle.setTextSize(24);
    offlineTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    offlineTitle.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(28);
    content.addView(offlineTitle, titleParams);

    offlineMessage = new TextView(this);
    offlineMessage.setText("Acmeshop needs an internet connection to keep your business live. Check your connection and try again.");
    offlineMessage.setTextColor(Color.rgb(93, 103, 95));
    offlineMessage.setTextSize(15);
    offlineMessage.setGravity(Gravity.CENTER);
    offlineMessage.setLineSpacing(dp(4), 1);
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bodyParams.topMargin = dp(12);
    content.addView(offlineMessage, bodyParams);

    Button retry = new Button(this);
    retry.setAllCaps(false);
    retry.setText("Try again");
    retry.setTextColor(Color.WHITE);
    retry.setTextSize(15);
    retry.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    retry.setPadding(dp(22), 0, dp(22), 0);
    GradientDrawable button = new GradientDrawable();
    button.setColor(Color.rgb(28, 85, 55));
    button.setCornerRadius(dp(14));
    retry.setBackground(button);
    retry.setOnClickListener(v -> {
      if (!hasUsableNetwork()) {
        Toast.makeText(this, "Still offline. Check Wi-Fi or mobile data.", Toast.LENGTH_SHORT).show();
        return;
      }
      hideOfflineView();
      // Reload only if the page is actually still broken
      // (a manual Try Again retry never force-refreshes a good page).
      reloadIfBroken();
    });
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
    retryParams.topMargin = dp(30);
    content.addView(retry, retryParams);

    offlineSettings = new Button(this);
    offlineSettings.setAllCaps(false);
    offlineSettings.setText("Open network settings");
    offlineSettings.setTextColor(Color.rgb(28, 85, 55));
    offlineSettings.setTextSize(15);
    offlineSettings.setBackgroundColor(Color.TRANSPARENT);
    offlineSettings.setVisibility(View.GONE);
    offlineSettings.setOnClickListener(v -> {
      // Some devices have no wireless settings screen; the general settings screen is the
      // fallback.
      try {
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
      } catch (Exception ignored) {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
      }
    });
    LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
    settingsParams.topMargin = dp(8);
    content.addView(offlineSettings, settingsParams);

    // Width is capped at 420 dp and leaves 20 dp on each side. For example, a 360 dp wide screen
    // gives 320 dp.
    root.addView(content, new FrameLayout.LayoutParams(
      Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(40)),
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER));
    return root;
  }

  /**
   * Depth-first search that returns the first WebView found, or null. Callers guard against null.
   */
  private WebView findWebView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        WebView nested = findWebView(group.getChildAt(i));
        if (nested != null) return nested;
      }
    }
    return null;
  }

  private int dp(int value) {
    // For example, at density 2.75, dp(36) is 99 pixels.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
