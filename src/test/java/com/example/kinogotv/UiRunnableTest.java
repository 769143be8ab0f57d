/*
 * Checks that a UiRunnable built with type 1 and a typeface hands that very typeface to the
 * callback's onFontRetrieved when run.
 */
package com.example.kinogotv;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class UiRunnableTest {
    @Test
    public void otherTypesHandTheTypefaceToTheFontCallback() {
        // A one-element array lets the anonymous callback record the typeface, since captured
        // locals must be effectively final.
        Typeface[] retrieved = new Typeface[1];
        ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                retrieved[0] = typeface;
            }

            @Override
            public void onFontRetrievalFailed(int reason) {
            }
        };
        // run is called directly on the test thread, so the assertion only holds if the callback
        // is invoked synchronously.
        new UiRunnable(callback, 1, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, retrieved[0]);
    }
}
