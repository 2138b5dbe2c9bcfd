/*
 * Drives MainActivity under Robolectric and checks how its WebView answers page microphone
 * requests, back presses and incoming intents. JUnit builds a new test instance for each test, so
 * each test gets a fresh activity from the field initializers. The WebView provider stub is
 * installed before the activity is built so the Capacitor bridge can start. Permission tests pass
 * a recording PermissionRequest to the chrome client the activity registered, then read what was
 * granted or denied. answerPrompt replays the system dialog's result through the activity-result
 * path, so a prompt must already have been requested.
 */
package ai.cyvizo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only origin the tests expect to be served. The origin checks accept only this scheme,
     * this host and the default port.
     */
    private static final String SERVER = "https://regional-app.example";
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /**
     * Fields initialize in declaration order, so the activity and its WebView exist only after
     * launch() has run.
     */
    private final ActivityController<MainActivity> controller = launch();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();

    private static ActivityController<MainActivity> launch() {
        // Must run before buildActivity, because the bridge reads the current WebView package
        // while the activity is set up.
        WebViewProviderStub.install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // A web page's permission request that records the answer it gets.
    private static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays null unless grant is called, and denied is set only by deny. Both unset means the
         * request was left unanswered.
         */
        String[] granted;
        boolean denied;
        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    private PageRequest ask(String origin, String... resources) {
        PageRequest request = new PageRequest(origin, resources);
        // Passes the request to whatever chrome client the activity registered on its WebView, as
        // a page's request would arrive.
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    // Answers the system prompt as the system does, through the activity's permission result.
    private void answerPrompt(int result) {
        // Replies for exactly the permissions last requested, with a single result code, which
        // fits a one-permission prompt such as RECORD_AUDIO.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        // The requestPermissions key routes this result to the activity's permission-result
        // handling rather than to an ordinary activity result.
        shadowOf(activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, answer);
    }

    private void grantRecordAudio() {
        // Marks the permission as already held, so no system prompt is expected.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private void pressBack() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void launchLoadsRegionalServerWithOwnChromeClient() {
        assertEquals(SERVER, activity.getBridge().getServerUrl());
        assertEquals(SERVER, shadowOf(webView).getLastLoadedUrl());
        // Requires the client to be a class nested in MainActivity rather than one supplied by the
        // bridge.
        assertSame(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
    }

    @Test
    public void heldMicrophoneIsGrantedAtOnceWithAudioAlone() {
        grantRecordAudio();
        // Video is dropped from the grant, and only the audio resource comes back.
        assertArrayEquals(new String[] { AUDIO }, ask(SERVER, AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE).granted);
    }

    @Test
    public void promptAnswerDecidesParkedRequest() {
        PageRequest allowed = ask(SERVER, AUDIO);
        String[] prompted = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, prompted);
        // While one request waits on the prompt, a second request is denied at once.
        assertTrue(ask(SERVER, AUDIO).denied);
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[] { AUDIO }, allowed.granted);

        PageRequest refused = ask(SERVER, AUDIO);
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        assertNull(refused.granted);
    }

    @Test
    public void cancelledRequestIgnoresLaterAnswer() {
        PageRequest request = ask(SERVER, AUDIO);
        // Cancelling frees the waiting slot. The later answer reaches nobody, and a new request is
        // parked rather than denied.
        shadowOf(webView).getWebChromeClient().onPermissionRequestCanceled(request);
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertNull(request.granted);
        assertFalse(request.denied);
        assertFalse(ask(SERVER, AUDIO).denied);
    }

    @Test
    public void otherOriginsAndResourcesAreDenied() {
        grantRecordAudio();
        assertTrue(ask("http://regional-app.example", AUDIO).denied);
        assertTrue(ask("https://other.example", AUDIO).denied);
        // An explicit :8443 is a different origin from the server's, while :443 below matches the
        // https default and is granted.
        assertTrue(ask("https://regional-app.example:8443", AUDIO).denied);
        // A video-only request is denied even though the microphone is held.
        assertTrue(ask(SERVER, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
        assertArrayEquals(new String[] { AUDIO }, ask(SERVER + ":443", AUDIO).granted);
    }

    @Test
    public void backWalksWebHistoryFirst() {
        // With history available, each press goes back in the WebView and none counts toward
        // exiting.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        pressBack();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void secondRootBackPressExitsOnlyWithinTwoSeconds() {
        pressBack();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Exactly 2000 ms later the window has lapsed, so this press only shows the toast again.
        // The press 1999 ms after that falls inside the new window and finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        pressBack();
        assertFalse(activity.isFinishing());
        assertEquals(2, shadowOf(activity.getApplication()).getShownToasts().size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void exitToastIsChineseUnderZhLocale() {
        pressBack();
        // The toast text must come from resources chosen by the zh locale qualifier.
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewIntentLoadsOnlyAcceptedUrls() {
        // A VIEW to another host and a SEND to the server are both ignored, so the launch URL
        // stays the last load.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/path")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(SERVER + "/send")));
        assertEquals(SERVER, shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SERVER + "/path")));
        assertEquals(SERVER + "/path", shadowOf(webView).getLastLoadedUrl());
    }
}
