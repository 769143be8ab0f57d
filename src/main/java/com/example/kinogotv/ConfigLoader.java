/*
 * Reads the asset config.json and maps it with Gson into an AppConfig, the type whose lists
 * AdBlockWebViewClient matches against. Any I/O or parse failure is rethrown unchanged through
 * sneakyThrow.
 */
package com.example.kinogotv;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.io.TextStreamsKt;

public final class ConfigLoader {

    public static final ConfigLoader INSTANCE = new ConfigLoader();

    private ConfigLoader() {

    }

    public final AppConfig load(Context context) {
        // No charset is given, so the platform default is used, which is UTF-8 on Android.
        try (InputStream inputStream = context.getAssets().open("config.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            // Gson returns null for empty input, so an empty config.json yields a null AppConfig.
            return new Gson().fromJson(TextStreamsKt.readText(reader), AppConfig.class);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
