package com.example.kinogotv;

import android.webkit.WebView;

import com.example.kinogotv.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, and prints what the screen holds. Surefire's
 * default patterns leave it out: run it with {@code mvn test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so the start page has been
        // requested before anything is printed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityMainBinding binding = activity.binding;
        WebView webView = binding.webView;
        // This is the URL recorded from loadUrl. Robolectric fetches no page.
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window.
        System.out.println("webView shown: " + webView.isShown());
        System.out.println("progressBar shown: " + binding.progressBar.isShown());
        System.out.println("swipeRefresh shown: " + binding.swipeRefresh.isShown());
        System.out.println("fullscreenContainer shown: " + binding.fullscreenContainer.isShown());
    }
}
