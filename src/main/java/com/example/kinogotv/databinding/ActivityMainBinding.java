/*
 * Inflates activity_main and keeps its root plus the web view, progress bar, swipe-refresh layout
 * and fullscreen container, each looked up once by id so callers reach them as plain fields.
 */
package com.example.kinogotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.kinogotv.R;

/**
 * View binding for activity_main: the root view and the four views found by their ids.
 */
public final class ActivityMainBinding {
    private final View rootView;
    public final WebView webView;
    public final ProgressBar progressBar;
    public final SwipeRefreshLayout swipeRefresh;
    public final FrameLayout fullscreenContainer;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        // findViewById yields null for an id the layout lacks, so a field can end up null instead
        // of the constructor failing.
        this.webView = rootView.findViewById(R.id.webView);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        this.fullscreenContainer = rootView.findViewById(R.id.fullscreenContainer);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // A null parent with attachToRoot false returns the root unattached, so the caller must
        // set it as content itself.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
