/*
 * Stand-in for the device's WebView provider, which Robolectric (the host) lacks; compiled with the
 * tests only. As a shadow it hands Capacitor's Bridge a ServiceWorkerController that takes the client
 * and does nothing with it; install() sets the current WebView package whose version the Bridge checks.
 */
package ai.cyvizo.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class WebViewProviderStub {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    public static void install() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
