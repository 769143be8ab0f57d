/*
 * Drives MainActivity under Robolectric and checks its browsing behaviour: start page and user
 * agent, history restored on recreate, blocked navigations and requests, per-page progress and CSS
 * injection, popups, fullscreen video, back handling, remote keys and pull-to-refresh. Each test
 * gets a freshly set-up activity whose WebView, shadow and both clients are captured in start.
 * Tests then call the clients' callbacks directly to stand in for real page events. The
 * class-level Config installs RecordingWebView for every WebView the activity creates, popups
 * included, so their scripts and input are recorded too.
 */
package com.example.kinogotv;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * The page the activity loads on start; the navigation test also uses it to show that a
     * blocked link loaded nothing new.
     */
    private static final String START_URL = "https://example.com/";
    /**
     * Compared as an exact string with the WebView's settings, so any change to the app's user
     * agent must be copied here.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 11; Android TV) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * Keeps every script the app runs in a WebView, where ShadowWebView keeps only the last, and
     * the focus requests and keys that reach it, which the shadow's engine would drop.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script passed to evaluateJavascript, in order; injectedSelectors clears it before
         * each page finish so only that finish's scripts are searched.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Mixed list holding the string "focus" for each focus request and the Integer key code
         * for each dispatched key, so the key test can check their interleaving.
         */
        final List<Object> input = new ArrayList<>();

        @Implementation
        public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            input.add("focus");
            return true;
        }

        @Implementation
        public boolean dispatchKeyEvent(KeyEvent event) {
            input.add(event.getKeyCode());
            return true;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps getLastEvaluatedJavascript and its callback working, which
            // the page-cycle test reads.
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private RecordingWebView shadow;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        // setup runs the activity through create, start, resume and visible, so onCreate has
        // configured the WebView before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.binding.webView;
        shadow = Shadow.extract(webView);
        // These are the clients the activity registered; tests invoke their callbacks directly to
        // simulate page events.
        client = shadow.getWebViewClient();
        chrome = shadow.getWebChromeClient();
    }

    /**
     * Builds a main-frame GET request with a gesture; a null accept gives no headers, otherwise
     * one Accept header, which the interception test uses to pick a video or a plain empty body.
     */
    private static WebResourceRequest request(String url, String accept) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() {
                return accept == null ? Collections.emptyMap() : Collections.singletonMap("Accept", accept);
            }
        };
    }

    @Test
    public void startLoadsConfiguredPageAndRecreateRestoresHistory() {
        assertEquals(START_URL, shadow.getLastLoadedUrl());
        assertEquals(USER_AGENT, webView.getSettings().getUserAgentString());

        // Pushing an entry and then recreating checks that saved WebView state is restored: the
        // new WebView ends on the pushed URL, not START_URL.
        shadow.pushEntryToHistory("https://example.com/film/1");
        controller.recreate();
        // recreate makes a new activity and binding, so the WebView must be fetched again rather
        // than reusing webView.
        ShadowWebView restored = Shadow.extract(controller.get().binding.webView);
        assertEquals("https://example.com/film/1", restored.getLastLoadedUrl());
    }

    @Test
    public void navigationCancelsAdsAndExternalLinksAndKeepsOthersInside() {
        // A null request is left to the WebView (false) instead of failing.
        assertFalse(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));
        // Ad hosts, ad paths, a promo video, intent and market schemes and the Play Store all
        // count as handled (true).
        for (String url : new String[] {"https://ad.doubleclick.net/click", "https://cdn.example.org/ads/1.html",
                "https://video.example.org/promo.mp4", "intent://scan#Intent;end", "market://details?id=x",
                "https://play.google.com/store/apps"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, null)));
            // The last loaded URL staying START_URL shows the link was cancelled, not loaded.
            assertEquals(url, START_URL, shadow.getLastLoadedUrl());
        }
        // A same-site link also returns true, but here the activity loads it itself in this
        // WebView, so the last URL changes.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/film/2", null)));
        assertEquals("https://example.com/film/2", shadow.getLastLoadedUrl());
    }

    @Test
    public void requestsToAdsGetEmptyBodies() throws IOException {
        // An ad request whose Accept mentions video gets an empty video/mp4 body; read returning
        // -1 on the first call proves it holds zero bytes.
        WebResourceResponse video = client.shouldInterceptRequest(webView,
                request("https://ad.doubleclick.net/clip", "video/webm,video/*"));
        assertEquals("video/mp4", video.getMimeType());
        assertEquals(-1, video.getData().read());
        // With no Accept header the ad gets an empty text/plain body instead.
        WebResourceResponse other = client.shouldInterceptRequest(webView,
                request("https://pagead2.googlesyndication.com/tag.js", null));
        assertEquals("text/plain", other.getMimeType());
        assertEquals(-1, other.getData().read());
        // A non-ad request returns null, which lets the WebView fetch it normally.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/style.css", "text/css")));
    }

    @Test
    public void pageCycleDrivesProgressAndInjectsTheMatchingCss() {
        ProgressBar progressBar = activity.binding.progressBar;
        SwipeRefreshLayout swipeRefresh = activity.binding.swipeRefresh;
        // The views are put in a non-start state so onPageStarted is seen to reset each one:
        // visible, progress 0, refreshing off.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(50);
        swipeRefresh.setRefreshing(true);
        client.onPageStarted(webView, START_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(0, progressBar.getProgress());
        assertFalse(swipeRefresh.isRefreshing());

        // During a load progress only rises: 30 after 40 is ignored and 40 stays shown.
        chrome.onProgressChanged(webView, 40);
        chrome.onProgressChanged(webView, 30);
        assertEquals(40, progressBar.getProgress());
        // After 100 that rule no longer holds, so the later 10 is shown as is.
        chrome.onProgressChanged(webView, 100);
        chrome.onProgressChanged(webView, 10);
        assertEquals(10, progressBar.getProgress());

        // A host under example.com gets the site-specific selectors; other hosts get a generic
        // set, and about:blank gets no style script at all.
        assertEquals(".ad-banner,.promo-block", injectedSelectors("https://www.example.com/film/3"));
        assertEquals(View.GONE, progressBar.getVisibility());
        // The last script run on finish uses a MutationObserver and reports its result through a
        // JsResultCallback.
        assertTrue(shadow.getLastEvaluatedJavascript().contains("MutationObserver"));
        assertTrue(shadow.getLastEvaluatedJavascriptCallback() instanceof JsResultCallback);
        assertEquals(".adsbygoogle,iframe[src*='ads']", injectedSelectors("https://other.org/"));
        assertNull(injectedSelectors("about:blank"));
    }

    /** Finishes a load of url and returns the selector list of the CSS it injected, or null. */
    private String injectedSelectors(String url) {
        // Loading url first makes it the WebView's current page before the finish callback, as in
        // a real load.
        webView.loadUrl(url);
        // Clearing after loadUrl drops earlier pages' scripts so only those run by this finish are
        // searched.
        shadow.scripts.clear();
        client.onPageFinished(webView, url);
        for (String script : shadow.scripts) {
            // 18 is the length of querySelectorAll(" so the substring runs from just after the
            // opening quote to the next quote; a script containing querySelectorAll("a,b") yields
            // a,b.
            int at = script.indexOf("querySelectorAll(\"");
            if (script.contains("adblock-css-style") && at >= 0) {
                return script.substring(at + 18, script.indexOf('"', at + 18));
            }
        }
        return null;
    }

    @Test
    public void popupNavigationLoadsInTheMainWebView() {
        // The page's new window comes back through a transport in a Message; the activity must
        // place a WebView in it, which the test then reads.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        ShadowWebView popupShadow = Shadow.extract(popup);
        // The popup's client sends its navigation to the main WebView, and the popup itself loads
        // nothing.
        popupShadow.getWebViewClient().shouldOverrideUrlLoading(popup, request("https://example.com/popup", null));
        assertEquals("https://example.com/popup", shadow.getLastLoadedUrl());
        assertNull(popupShadow.getLastLoadedUrl());
    }

    @Test
    public void fullscreenVideoTakesOverAndGivesBack() {
        FrameLayout container = activity.binding.fullscreenContainer;
        SwipeRefreshLayout swipeRefresh = activity.binding.swipeRefresh;
        View video = new View(activity);
        // Counts of onCustomViewHidden calls: hidden[0] for the first video, hidden[1] for the
        // second.
        int[] hidden = new int[2];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());
        assertFalse(swipeRefresh.isEnabled());

        // A second show while one video is up is refused by calling its hide callback at once,
        // leaving the first video as the only child.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, container.getChildCount());

        // Hiding calls the first video's callback once, empties and hides the container, and
        // restores the WebView and refresh gesture.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(swipeRefresh.isEnabled());
    }

    @Test
    public void backLeavesFullscreenThenHistoryThenFinishes() {
        // Fullscreen plus two history entries lets each of the three back presses take exactly one
        // step.
        chrome.onShowCustomView(new View(activity), () -> { });
        shadow.pushEntryToHistory(START_URL);
        shadow.pushEntryToHistory("https://example.com/film/4");

        // The first back only leaves fullscreen and does not go back in history.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, shadow.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no earlier entry left, the third back finishes the activity instead of calling
        // goBack again.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteKeysReachTheWebViewWithFocus() {
        // Drops focus requests made during setup so only this test's input is compared.
        shadow.input.clear();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, down));
        KeyEvent play = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, play));
        // A key outside the handled set returns false and neither focuses nor reaches the WebView.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Each handled key first requests focus on the WebView and then dispatches the event to
        // it.
        assertEquals(List.of("focus", KeyEvent.KEYCODE_DPAD_DOWN, "focus", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), shadow.input);
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTheTop() throws ReflectiveOperationException {
        SwipeRefreshLayout swipeRefresh = activity.binding.swipeRefresh;
        // The refresh listener has no getter, so it is read from SwipeRefreshLayout's private
        // mListener field; renaming that field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        assertEquals(1, shadow.getReloadInvocations());

        // Scrolling away from the top disables pull-to-refresh and returning to 0 enables it
        // again, so a downward swipe inside the page scrolls instead of reloading.
        webView.scrollTo(0, 300);
        assertFalse(swipeRefresh.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(swipeRefresh.isEnabled());
    }
}
