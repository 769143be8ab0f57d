/*
 * Hosts one WebView, configured from AppConfig, and adapts it for remote-control use. onCreate
 * loads the config and CSS rules, sets up the WebView and installs an AdBlockWebViewClient with
 * three callbacks. On page start the progress bar is shown, on progress it is updated, and on
 * finish it is hidden and two scripts are injected: a focus helper and a per-domain ad-hiding
 * stylesheet. A WebChromeClient sends popup windows into the main WebView, passes on progress only
 * when it rises, and swaps the WebView for a fullscreen container while a custom view is shown.
 * customView and customViewCallback hold that fullscreen state, which the back handler also reads.
 * D-pad, Enter and media keys go straight to the WebView, and WebView state is saved and restored
 * across recreation.
 */
package com.example.kinogotv;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.kinogotv.databinding.ActivityMainBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {

    /**
     * Set in onCreate; every other member reads its views through it, so it must be inflated
     * first.
     */
    ActivityMainBinding binding;
    private AppConfig config;
    /**
     * Read by injectCssAdBlock on each page finish.
     */
    private AdCssRules cssRules; // Загружается через AdCssLoader
    /**
     * Non-null exactly while a custom view is shown in fullscreenContainer; it acts as the
     * fullscreen flag for onShowCustomView, onHideCustomView and the back handler.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Highest progress passed on for the current load; reset to 0 on page start and when progress
     * reaches 100.
     */
    private int lastProgress = 0;

    /**
     * Внедрение CSS-правил скрытия рекламы с учётом текущего URL
     */
    private void injectCssAdBlock(WebView webView, String url) {
        // The empty string passed when the WebView has no URL, or any URL without a host, yields a
        // null host, so nothing is injected.
        Uri uri = Uri.parse(url);
        String currentDomain = uri.getHost();

        if (currentDomain == null) return;

        // Найти правило для текущего домена
        AdCssRule domainRule = null;
        // The first rule whose domain is a case-sensitive substring of the host wins, so list
        // order decides when several rules match the same host.
        for (AdCssRule rule : cssRules.getRules()) {
            if (StringsKt.contains(currentDomain, rule.getDomain(), false)) {
                domainRule = rule;
                break;
            }
        }

        // The "universal" rule is only a fallback, used when no rule matched the current host.
        if (domainRule == null) {
            // Взять универсальное правило
            for (AdCssRule rule : cssRules.getRules()) {
                if ("universal".equals(rule.getDomain())) {
                    domainRule = rule;
                    break;
                }
            }
        }

        if (domainRule == null) return;

        StringBuilder selectorBuilder = new StringBuilder();
        // A limit of -1 means no truncation; the selectors are joined by commas into one CSS
        // selector list, so [".a", "#b"] becomes ".a,#b".
        CollectionsKt.joinTo(domainRule.getSelectors(), selectorBuilder, ",", "", "", -1, "...", null);
        String selectorStr = selectorBuilder.toString();

        // The script reuses its style element by id and starts the 500 ms removal timer only once
        // per page, so repeated calls just replace the stylesheet text. JSONObject.quote turns
        // both the rule text and the selector list into JS string literals, escaping quotes and
        // backslashes.
        String js = "\n"
                + "        (function() {\n"
                + "            try {\n"
                + "                // CSS\n"
                + "                var style = document.getElementById('adblock-css-style');\n"
                + "                if (!style) {\n"
                + "                    style = document.createElement('style');\n"
                + "                    style.id = 'adblock-css-style';\n"
                + "                    document.head.appendChild(style);\n"
                + "                }\n"
                + "                style.innerHTML = " + JSONObject.quote(selectorStr + " { display:none !important; visibility:hidden !important; opacity:0 !important; height:0 !important; width:0 !important; pointer-events:none !important; }") + ";\n"
                + "\n"
                + "                // JS-удаление каждые 500 мс\n"
                + "                if (!window.adblockInterval) {\n"
                + "                    window.adblockInterval = setInterval(function() {\n"
                + "                        try {\n"
                + "                            var nodes = document.querySelectorAll(" + JSONObject.quote(selectorStr) + ");\n"
                + "                            nodes.forEach(n => n.remove());\n"
                + "                        } catch(e) {}\n"
                + "                    }, 500);\n"
                + "                }\n"
                + "            } catch(e) {}\n"
                + "        })();\n"
                + "    ";

        // The result is ignored because no callback is given.
        webView.evaluateJavascript(trimIndent(js), null);
    }

    /**
     * Убирает общий отступ строк, а также пустые первую и последнюю строки
     */
    private static String trimIndent(String text) {
        // Limit -1 keeps trailing empty strings, so "\n  a\n    b\n" splits into "", "  a", "
        // b", "". The smallest indent is 2, because blank lines are skipped, and the blank first
        // and last lines are dropped, giving "a\n  b".
        List<String> lines = Arrays.asList(text.split("\r\n|\n|\r", -1));
        int minIndent = Integer.MAX_VALUE;
        for (String line : lines) {
            int indent = indentOf(line);
            if (indent != -1 && indent < minIndent) minIndent = indent;
        }
        // If every line is blank, the indent stays at MAX_VALUE; it is reset to 0 so no characters
        // are cut.
        if (minIndent == Integer.MAX_VALUE) minIndent = 0;

        int lastIndex = lines.size() - 1;
        List<String> result = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Only a blank first or last line is dropped; blank lines in the middle are kept.
            if ((i == 0 || i == lastIndex) && indentOf(line) == -1) continue;
            // Math.min stops substring from going past the end of whitespace-only lines that are
            // shorter than the common indent.
            result.add(line.substring(Math.min(minIndent, line.length())));
        }
        return String.join("\n", result);
    }

    /**
     * Индекс первого непробельного символа или -1, если строка пустая
     */
    private static int indentOf(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Both tests are used, so Unicode space characters such as the non-breaking space also
            // count as indentation.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) return i;
        }
        return -1;
    }

    /**
     * Инъекция JS для навигации на ТВ
     */
    private void injectTvNavigationJs(WebView webView) {
        // The orange outline makes the focused element visible during D-pad navigation, and the
        // focusin listener scrolls each newly focused element to the vertical centre. The style is
        // added only if its id is absent from the page.
        String js = "(function() {\n" +
                "    try {\n" +
                "        var styleId = 'tv-focus-style';\n" +
                "        if (!document.getElementById(styleId)) {\n" +
                "            var style = document.createElement('style');\n" +
                "            style.id = styleId;\n" +
                "            style.innerHTML = '*:focus { outline: 3px solid orange !important; outline-offset: 2px !important; }';\n" +
                "            document.head.appendChild(style);\n" +
                "        }\n" +
                "        document.addEventListener('focusin', function(e) {\n" +
                "            try {\n" +
                "                if (e.target && e.target.scrollIntoView) {\n" +
                "                    e.target.scrollIntoView({block: 'center', behavior: 'smooth'});\n" +
                "                }\n" +
                "            } catch (e) {}\n" +
                "        });\n" +
                "    } catch (e) {}\n" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both loads must come before WebView setup, which reads the user agent and start URL from
        // config.
        config = ConfigLoader.INSTANCE.load(this);
        cssRules = AdCssLoader.INSTANCE.load(this);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebView webView = binding.webView;
        ProgressBar progressBar = binding.progressBar;
        SwipeRefreshLayout swipeRefresh = binding.swipeRefresh;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUserAgentString(config.getUserAgent());
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Lets media start without a touch or click on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // With multiple windows supported, window.open and target-blank links go through
        // onCreateWindow below instead of being ignored.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // Gives the WebView initial focus so D-pad input reaches the page.
        webView.requestFocus(View.FOCUS_DOWN);

        // Pull-to-refresh works only at the very top, so pulling down on a scrolled page scrolls
        // the page instead of reloading.
        webView.setOnScrollChangeListener(
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> swipeRefresh.setEnabled(scrollY == 0)
        );

        // The callbacks are for page start, page finish and progress; each does its UI work
        // through runOnUiThread and returns Unit.INSTANCE as its Kotlin function type requires.
        AdBlockWebViewClient client = new AdBlockWebViewClient(
                config,
                () -> {
                    // Resets the rise-only progress filter so the new load starts from 0;
                    // UiRunnable type 0 shows the bar at 0 and stops the refresh spinner.
                    lastProgress = 0;
                    runOnUiThread(new UiRunnable(progressBar, 0, swipeRefresh));
                    return Unit.INSTANCE;
                },
                () -> {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                        // The scripts are injected again after every finished load because each
                        // new document starts without them.
                        injectTvNavigationJs(webView);
                        // Внедрение CSS с учётом URL
                        String currentUrl = webView.getUrl();
                        injectCssAdBlock(webView, currentUrl != null ? currentUrl : "");
                    });
                    return Unit.INSTANCE;
                },
                progress -> {
                    // Reached from onProgressChanged below, only when progress has risen.
                    runOnUiThread(() -> progressBar.setProgress(progress));
                    return Unit.INSTANCE;
                }
        );
        webView.setWebViewClient(client);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // A popup never gets shown: its throwaway WebView takes the first navigation,
                // loads that URL in the main WebView instead, and is then destroyed.
                WebView newWebView = new WebView(MainActivity.this);
                newWebView.getSettings().setJavaScriptEnabled(true);
                newWebView.getSettings().setDomStorageEnabled(true);
                newWebView.getSettings().setSupportMultipleWindows(true);
                newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = String.valueOf(request != null ? request.getUrl() : null);
                        MainActivity.this.binding.webView.loadUrl(url);
                        // Destruction is posted to run after this callback returns, once the URL
                        // has been handed to the main WebView.
                        MainActivity.this.binding.webView.post(newWebView::destroy);
                        return true;
                    }
                });

                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                // The popup WebView is handed to the requesting page through WebViewTransport, and
                // sendToTarget completes the window creation.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress is sent only when it rises, so the bar never moves backward within a
                // load; a page start or reaching 100 resets the counter for the next load.
                if (progress > lastProgress) {
                    lastProgress = progress;
                    client.getOnProgressChangedCallback().invoke(progress);
                }
                // For reports of 10, 50, 40 and 100, the callback gets 10, 50 and 100; then the
                // counter returns to 0 for the next load.
                if (progress == 100) lastProgress = 0;
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second custom view, requested while one is already shown, is declined at once
                // through its own callback.
                if (customView != null) {
                    if (callback != null) callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;

                FrameLayout fullscreenContainer = binding.fullscreenContainer;
                fullscreenContainer.setVisibility(View.VISIBLE);
                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                binding.webView.setVisibility(View.GONE);
                // Refresh is disabled while in fullscreen so a swipe cannot reload the page
                // underneath.
                swipeRefresh.setEnabled(false);

                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    // The system bars are hidden; a swipe shows them briefly, after which they
                    // hide again.
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }

            @Override
            public void onHideCustomView() {
                // Undoes onShowCustomView: tells the page through the saved callback, then clears
                // the state and restores the bars.
                if (customView != null) {
                    binding.fullscreenContainer.removeView(customView);
                }
                binding.fullscreenContainer.setVisibility(View.GONE);
                binding.webView.setVisibility(View.VISIBLE);
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();

                customView = null;
                customViewCallback = null;
                swipeRefresh.setEnabled(true);

                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) controller.show(WindowInsets.Type.systemBars());
            }
        });

        // Reload runs through the same client callbacks, so the progress bar and scripts behave as
        // on a normal load.
        swipeRefresh.setOnRefreshListener(webView::reload);

        // A fresh start opens the configured start URL; after recreation, restoreState brings back
        // the history saved in onSaveInstanceState instead.
        if (savedInstanceState == null) {
            webView.loadUrl(config.getStartUrl());
        } else {
            webView.restoreState(savedInstanceState);
        }

        // Posted so focus is requested again after the first layout pass.
        webView.post(() -> webView.requestFocus(View.FOCUS_DOWN));

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (customView != null) {
                    // Leaving fullscreen goes through the WebChromeClient so the same cleanup as
                    // onHideCustomView runs. Otherwise back steps through WebView history, and
                    // only with no history left does it close the activity.
                    WebChromeClient cc = binding.webView.getWebChromeClient();
                    if (cc != null) cc.onHideCustomView();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebView webView = binding.webView;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // These keys are forced to the WebView and consumed by returning true, even when
                // focus has moved elsewhere; all other keys get the default handling.
                if (!webView.hasFocus()) webView.requestFocus();
                webView.dispatchKeyEvent(event);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the WebView history sits in the same bundle that onCreate passes to
        // restoreState.
        binding.webView.saveState(outState);
    }
}
