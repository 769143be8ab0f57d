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

/**
 * Singleton that reads per-domain CSS selector rules from the bundled asset
 * adblock_selectors.json.
 */
public final class AdCssLoader {

    public static final AdCssLoader INSTANCE = new AdCssLoader();

    private  AdCssLoader() {

    }

    /**
     * Expected shape: {"rules":[{"domain":..., "selectors":[...]}]}. A missing key or a wrong type
     * makes the JSON parser throw, and the whole load fails; no partial rule list is returned.
     */
    public final AdCssRules load(Context context) {
        try {
            AssetManager assets = context.getAssets();
            InputStreamReader inputStreamReader = new InputStreamReader(assets.open("adblock_selectors.json"), Charsets.UTF_8);
            String html;
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192)) {
                html = TextStreamsKt.readText(bufferedReader);
            }
            JSONObject jSONObject = new JSONObject(html);
            JSONArray jSONArray = jSONObject.getJSONArray("rules");
            ArrayList<AdCssRule> arrayList = new ArrayList<>();
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                String string = jSONObject2.getString("domain");
                JSONArray jSONArray2 = jSONObject2.getJSONArray("selectors");
                int length2 = jSONArray2.length();
                // The list is presized to the selector count because its final size is known.
                ArrayList<String> arrayList2 = new ArrayList<>(length2);
                for (int i2 = 0; i2 < length2; i2++) {
                    arrayList2.add(jSONArray2.getString(i2));
                }
                arrayList.add(new AdCssRule(string, arrayList2));
            }
            return new AdCssRules(arrayList);
        } catch (Throwable e) {
            // Asset and JSON errors reach the caller unchanged, without a throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
