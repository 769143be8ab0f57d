/*
 * Runs one of two UI actions, chosen by type. Type 0 shows a ProgressBar reset to 0 and stops a
 * SwipeRefreshLayout's refresh indicator; any other type delivers a Typeface to a
 * ResourcesCompat.FontCallback. target and argument are cast per branch, so a caller must pair
 * them with the type.
 */
package com.example.kinogotv;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class UiRunnable implements Runnable {
    /**
     * MainActivity builds the type-0 action with its progress bar and swipe-refresh layout at page
     * start.
     */
    public final int type;
    public final Object target;
    public final Object argument;

    /**
     * Parameters come in the order target, type, argument, which differs from the field order.
     */
    public UiRunnable(Object target, int type, Object argument) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // Начало загрузки страницы: показать прогресс и снять индикатор обновления
                ProgressBar progressBar = (ProgressBar) this.target;
                SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) this.argument;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                swipeRefresh.setRefreshing(false);
                return;
            }
            // Any type other than 0 uses this branch, so target must be a FontCallback and argument a Typeface.
            default: {
                ResourcesCompat.FontCallback fontCallback = (ResourcesCompat.FontCallback) this.target;
                Typeface typeface = (Typeface) this.argument;
                fontCallback.onFontRetrieved(typeface);
                return;
            }
        }
    }
}
