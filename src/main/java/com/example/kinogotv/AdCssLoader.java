/*
 * Reads the asset adblock_selectors.json and turns its "rules" array into AdCssRules, one
 * AdCssRule per entry holding a domain and its CSS selectors. A single shared instance is exposed
 * through INSTANCE. Any read or parse failure, such as a missing asset or key, reaches the caller
 * as the original exception and is not wrapped.
 */
package com.example.kinogotv;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdCssLoader {

    public static final AdCssLoader INSTANCE = new AdCssLoader();

    private  AdCssLoader() {

    }

    public final AdCssRules load(Context context) {
        try {
            AssetManager assets = context.getAssets();
            // The bytes are decoded explicitly as UTF-8.
            InputStreamReader inputStreamReader = new InputStreamReader(assets.open("adblock_selectors.json"), Charsets.UTF_8);
            String json;
            // Try-with-resources closes the reader, and with it the asset stream, once the whole
            // text has been read.
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                json = TextStreamsKt.readText(bufferedReader);
            }
            JSONObject root = new JSONObject(json);
            JSONArray rulesJson = root.getJSONArray("rules");
            ArrayList<AdCssRule> rules = new ArrayList<>();
            int length = rulesJson.length();
            // Rules and selectors keep their JSON array order. A missing "domain" or "selectors"
            // key throws JSONException, which ends the whole load.
            for (int i = 0; i < length; i++) {
                JSONObject ruleJson = rulesJson.getJSONObject(i);
                String domain = ruleJson.getString("domain");
                JSONArray selectorsJson = ruleJson.getJSONArray("selectors");
                int selectorCount = selectorsJson.length();
                ArrayList<String> selectors = new ArrayList<>(selectorCount);
                for (int j = 0; j < selectorCount; j++) {
                    selectors.add(selectorsJson.getString(j));
                }
                rules.add(new AdCssRule(domain, selectors));
            }
            return new AdCssRules(rules);
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword only lets the method end without a
            // return value.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception propagates unchanged, whether
        // it is checked or not.
        throw (T) thrown;
    }

}
