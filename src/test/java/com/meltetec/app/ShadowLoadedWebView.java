package com.meltetec.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test stand-in for the phone's part: Robolectric's WebView reports no load progress, while a
 * phone's reports 100 once a page has loaded, which Capacitor checks before it tells the app.
 */
@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {
  @Implementation
  protected int getProgress() {
    return 100;
  }
}
