package com.meltetec.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the phone's part: Robolectric has no service-worker controller, which
 * Capacitor's Bridge asks for at start. This one does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
      }
    };
  }
}
