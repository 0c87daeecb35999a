/*
 * Gives every screen two shared behaviours. Its base context is wrapped by LocaleHelper before the
 * activity is set up, so resources resolve through the wrapped context. Subclasses call
 * setUpTopBar after setContentView to bind the common back button and title.
 */
package com.lorlania.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlania.calls.util.LocaleHelper;

/**
 * Shared Activity plumbing: wraps the locale context (app-language override)
 * and centralizes the top-bar back button wiring.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping has to happen here, before the base class attaches it, because all later
        // resource lookups go through this context.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the standard top bar (back button + title).
     *
     * @param title localized screen title
     */
    protected void setUpTopBar(String title) {
        // Each view is looked up by id and skipped when absent, so layouts without a back button
        // or title still work. Call this only after setContentView, or both lookups find nothing.
        View back = findViewById(R.id.btnBack);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }
        TextView titleView = findViewById(R.id.topBarTitle);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Starts an activity by class without flags. */
    protected void open(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }
}
