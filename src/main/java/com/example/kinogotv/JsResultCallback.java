/*
 * Receives the string result of a WebView JavaScript evaluation and passes it unchanged to
 * AdBlockWebViewClient.logJsResult.
 */
package com.example.kinogotv;

import android.webkit.ValueCallback;

/**
 * Callback для обработки результата JavaScript
 */
public final class JsResultCallback implements ValueCallback<String> {
    @Override
    public final void onReceiveValue(String value) {
        AdBlockWebViewClient.logJsResult(value);
    }
}
