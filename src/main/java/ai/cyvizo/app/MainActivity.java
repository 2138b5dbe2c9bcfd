/*
 * Hosts the Capacitor bridge web view and adds microphone access for web pages and a double-press
 * back exit. An audio-capture request from an accepted HTTPS origin is granted at once if
 * RECORD_AUDIO is already held. Otherwise it is parked in pendingMicrophoneRequest while the
 * system prompt runs, and the launcher callback then grants or denies it. Back presses walk web
 * view history first. View intents open in the web view only when isRegionalHttpsUrl accepts their
 * URL.
 */
package ai.cyvizo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Arrays;
import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Two root back presses closer together than this many milliseconds close the activity.
     */
    private static final long DOUBLE_BACK_EXIT_WINDOW_MS = 2000L;
    /**
     * Holds the one web request waiting on the system RECORD_AUDIO prompt, and is cleared by the
     * prompt result or by cancellation.
     */
    private PermissionRequest pendingMicrophoneRequest;
    /**
     * Stays true from launch until the prompt result arrives, so only one system prompt is open at
     * a time.
     */
    private boolean microphonePromptInProgress;
    /**
     * Elapsed-realtime stamp of the last unanswered root back press, where 0 means none is
     * pending.
     */
    private long lastRootBackPressedAt;
    private Toast exitToast;

    @Override
    protected void load() {
        super.load();
        registerBackNavigationHandler();
        ActivityResultLauncher<String> microphonePermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Takes and clears the parked request first, so a result never acts on it twice;
                // it is null if the page cancelled meanwhile.
                PermissionRequest request = pendingMicrophoneRequest;
                pendingMicrophoneRequest = null;
                microphonePromptInProgress = false;
                if (request == null) {
                    return;
                }
                // The user's answer and the origin must both pass, and any other outcome denies
                // the web request.
                if (isGranted && isRegionalHttpsUrl(request.getOrigin())) {
                    grantMicrophone(request);
                } else {
                    request.deny();
                }
            }
        );
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Anything not from the accepted origin, or not asking for audio capture, is
                // denied outright.
                if (
                    !isRegionalHttpsUrl(request.getOrigin()) ||
                    !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                ) {
                    request.deny();
                    return;
                }

                if (
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    grantMicrophone(request);
                } else if (microphonePromptInProgress) {
                    request.deny();
                } else {
                    pendingMicrophoneRequest = request;
                    microphonePromptInProgress = true;
                    microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
                }
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the parked request is dropped, and the prompt flag is left for the launcher
                // callback to reset.
                if (pendingMicrophoneRequest == request) {
                    pendingMicrophoneRequest = null;
                }
            }
        });
    }

    private void registerBackNavigationHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = bridge != null ? bridge.getWebView() : null;
                // Web history takes priority and resets the exit timer, so a later root press
                // starts a fresh window.
                if (webView != null && webView.canGoBack()) {
                    lastRootBackPressedAt = 0;
                    webView.goBack();
                    return;
                }

                long now = SystemClock.elapsedRealtime();
                // Example: a first press at 10000 ms and a second at 11500 ms give 1500 < 2000, so
                // the app exits. A second press at 12500 ms gives 2500, which shows the toast
                // again and restarts the window from 12500.
                if (lastRootBackPressedAt > 0 && now - lastRootBackPressedAt < DOUBLE_BACK_EXIT_WINDOW_MS) {
                    if (exitToast != null) {
                        exitToast.cancel();
                        exitToast = null;
                    }
                    lastRootBackPressedAt = 0;
                    finish();
                    return;
                }

                lastRootBackPressedAt = now;
                if (exitToast != null) {
                    exitToast.cancel();
                }
                // Locales whose language code starts with zh get the Chinese message, and all
                // others get English.
                String message = Locale.getDefault().getLanguage().startsWith("zh")
                    ? "再按一次退出应用"
                    : "Press back again to exit";
                exitToast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
                exitToast.show();
            }
        });
    }

    private static void grantMicrophone(PermissionRequest request) {
        request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    }

    // Accepts only HTTPS URLs on the configured regional server host (optionally with port 443).
    private boolean isRegionalHttpsUrl(Uri uri) {
        if (bridge == null || uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String serverUrl = bridge.getServerUrl();
        // Only this exact server URL is accepted, so any other configured server makes every URL
        // fail.
        if (!"https://regional-app.example".equals(serverUrl)) {
            return false;
        }
        Uri server = Uri.parse(serverUrl);
        String serverHost = server.getHost();
        if (!"https".equalsIgnoreCase(server.getScheme()) || serverHost == null || serverHost.isEmpty()) {
            return false;
        }
        String urlAuthority = uri.getEncodedAuthority();
        return serverHost.equalsIgnoreCase(urlAuthority) || (serverHost + ":443").equalsIgnoreCase(urlAuthority);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents are considered, and their URL must pass the same origin check used for
        // microphone grants.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri targetUrl = intent.getData();
        if (isRegionalHttpsUrl(targetUrl) && bridge.getWebView() != null) {
            bridge.getWebView().loadUrl(targetUrl.toString());
        }
    }
}
