/*
 * Blocks ad traffic in a WebView using the host and URL-pattern lists from AppConfig, and strips
 * ad elements from each page after it loads. Link clicks pass through shouldOverrideUrlLoading,
 * which drops ad and app-store links and loads everything else in the same view. Subresource
 * requests pass through shouldInterceptRequest, which answers matches with an empty body instead
 * of fetching them. Both paths share isAdUrl and isAdMedia, which log every match. The three
 * constructor callbacks let the host screen react to page start, page finish and progress.
 */
package com.example.kinogotv;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AdBlockWebViewClient extends WebViewClient {

    /**
     * Supplies the ad host substrings and URL patterns that isAdUrl reads again on every request.
     */
    private final AppConfig config;
    private final Function0<Unit> onPageStartedCallback;
    private final Function0<Unit> onPageFinishedCallback;
    /**
     * Never invoked in this class; it is only stored and exposed through the getter.
     */
    private final Function1<Integer, Unit> onProgressChangedCallback;

    public Function1<Integer, Unit> getOnProgressChangedCallback() {
        return this.onProgressChangedCallback;
    }

    public AdBlockWebViewClient(AppConfig config, Function0<Unit> onPageStartedCallback, Function0<Unit> onPageFinishedCallback, Function1<Integer, Unit> onProgressChangedCallback) {
        this.config = config;
        this.onPageStartedCallback = onPageStartedCallback;
        this.onPageFinishedCallback = onPageFinishedCallback;
        this.onProgressChangedCallback = onProgressChangedCallback;
    }

    @Override // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        String url;
        // A null request or URL returns false, so the WebView handles that navigation itself.
        Uri uri = webResourceRequest != null ? webResourceRequest.getUrl() : null;
        if (uri == null || (url = uri.toString()) == null) {
            return false;
        }
        // Returning true cancels the navigation, so tapping an ad link does nothing.
        if (isAdUrl(url) || isAdMedia(url)) {
            return true;
        }
        // The play.google.com match is case-sensitive because ignoreCase is false, while the two
        // scheme prefixes catch links that would hand off to another app.
        if (url.startsWith("intent://") || url.startsWith("market://") || StringsKt.contains(url, "play.google.com", false)) {
            log("Blocked external intent: " + url);
            return true;
        }
        // Load all other navigations inside this WebView
        if (webView != null) {
            // Returns true even after loading, because this view already started the load; with a
            // null view the navigation is simply cancelled.
            webView.loadUrl(url);
        }
        return true;
    }

    private void injectAdBlockJs(WebView view) {
        // The script removes elements with fixed class names, then a MutationObserver reruns the
        // removal whenever nodes are added anywhere under body, so ads inserted later are removed
        // too. It runs on every finished load, and each run attaches another observer.
        String js =
                "(function() {\n" +
                        "\n" +
                        "    function removeKinogoAds() {\n" +
                        "\n" +
                        "        // Удаляем сам баннер\n" +
                        "        document.querySelectorAll('.kinogo-short').forEach(el => el.remove());\n" +
                        "\n" +
                        "        // Удаляем контейнер, который создаёт пустой прямоугольник\n" +
                        "        document.querySelectorAll('.ad-branding').forEach(el => el.remove());\n" +
                        "        document.querySelectorAll('.kng-rekl').forEach(el => el.remove());\n" +
                        "        document.querySelectorAll('.sbTop').forEach(el => el.remove());\n" +
                        "        document.querySelectorAll('.sectionComments').forEach(el => el.remove());\n" +
                        "\n" +
                        "        // На случай, если контейнер без класса, но с INS внутри\n" +
                        "        document.querySelectorAll('ins[data-cp-host]').forEach(ins => {\n" +
                        "            let p = ins.parentElement;\n" +
                        "            if (p && p.className.includes('ad-branding')) {\n" +
                        "                p.remove();\n" +
                        "            }\n" +
                        "        });\n" +
                        "    }\n" +
                        "\n" +
                        "    // Первое удаление\n" +
                        "    removeKinogoAds();\n" +
                        "\n" +
                        "    // Наблюдение за динамическими вставками\n" +
                        "    const observer = new MutationObserver(removeKinogoAds);\n" +
                        "    observer.observe(document.body, { childList: true, subtree: true });\n" +
                        "\n" +
                        "    return \"KINOGO_AD_BRANDING_REMOVED\";\n" +
                        "})();";


        // The script's return string arrives asynchronously in the JsResultCallback.
        view.evaluateJavascript(
                js,
                new JsResultCallback()
        );
    }

    static void logJsResult(String result) {
        Log.d("AdBlock", "kinogo remove result = " + result);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String url;
        String accept;
        Uri uri = webResourceRequest != null ? webResourceRequest.getUrl() : null;
        if (uri == null || (url = uri.toString()) == null) {
            // Without a URL there is nothing to match, so the default network handling applies.
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
        Map<String, String> requestHeaders = webResourceRequest.getRequestHeaders();
        // A missing Accept header becomes an empty string, so the video branch below is skipped.
        if ((accept = requestHeaders.get("Accept")) == null) {
            accept = "";
        }
        if (StringsKt.contains(accept, "video", true) && isAdUrl(url)) {
            log("Blocked AD video stream: " + url);
            return new WebResourceResponse("video/mp4", "utf-8", new ByteArrayInputStream(new byte[0]));
        } else if (isAdUrl(url) || isAdMedia(url)) {
            // The empty text/plain body lets the request complete with no content instead of
            // fetching the ad.
            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes(Charsets.UTF_8)));
        } else {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        super.onPageStarted(webView, str, bitmap);
        this.onPageStartedCallback.invoke();
    }

    public void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        // The callback runs before injection, and injection only happens when the view is
        // non-null.
        this.onPageFinishedCallback.invoke();
        if (webView != null) {
            this.injectAdBlockJs(webView);
        }
    }

    /**
     * Hosts are matched as case-insensitive substrings, so adHost "ads.example" also matches
     * "cdn.ads.example.net". Patterns are searched in the full URL, but only when the URL has a
     * host, so hostless URLs are never ads here.
     */
    private boolean isAdUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host != null) {
            List<String> adHosts = config.getAdHosts();
            for (String adHost : adHosts) {
                if (StringsKt.contains(host, adHost, true)) {
                    log("Blocked AD host: " + host);
                    return true;
                }
            }
            List<String> adUrlPatterns = config.getAdUrlPatterns();
            for (String pattern : adUrlPatterns) {
                if (StringsKt.contains(url, pattern, true)) {
                    log("Blocked AD pattern: " + url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The URL must contain ".mp4" and one of three keywords anywhere, ignoring case. For example,
     * "movie.mp4?src=promo" matches, and so does "/downloads/film.mp4", because "downloads"
     * contains "ads".
     */
    private boolean isAdMedia(String url) {
        if (!StringsKt.contains(url, ".mp4", true)) {
            return false;
        }
        boolean ad = StringsKt.contains(url, "ads", true)
                || StringsKt.contains(url, "promo", true)
                || StringsKt.contains(url, "banner", true);

        if (ad) {
            log("Blocked AD mp4: " + url);
            return true;
        }
        return false;
    }

    private void log(String msg) {
        Log.d("AdBlock", msg);
    }
}
