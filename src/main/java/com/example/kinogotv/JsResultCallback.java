package com.example.kinogotv;

import android.webkit.ValueCallback;

/**
 * Callback для обработки результата JavaScript
 */
public final class JsResultCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object value) {
        // Forwards the raw JavaScript result, which evaluateJavascript delivers as a JSON-encoded
        // string.
        AdBlockWebViewClient.a((String) value);
    }
}
