/*
 * Builds every screen in one fixed order. onCreate opens the "save_name" and "save_login"
 * preference files and calls init() before any view exists. It then inflates the subclass layout
 * under a title bar, binds back_layout to finish(), and calls initView() last, when every base
 * view can be used.
 */
package com.pelritix.ride.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * Wraps every screen's layout in a title bar (hidden until a subclass shows it) and a content frame.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * The runtime class name, so each subclass logs under its own name unless it declares its own
     * TAG, as AreaCodeActivity does.
     */
    protected String TAG = getClass().getSimpleName();
    protected SharedPreferences sp;
    protected SharedPreferences shared;
    protected View baseTitleLayout;
    protected TextView baseTitleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("save_name", MODE_PRIVATE);
        shared = getSharedPreferences("save_login", MODE_PRIVATE);
        // Overrides of init() run before setContentView, so they must not look up views.
        init();
        setContentView(R.layout.base_activity);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        LayoutInflater.from(this).inflate(setLayoutViewId(), content, true);
        baseTitleLayout = findViewById(R.id.base_title_layout);
        baseTitleText = (TextView) findViewById(R.id.base_title_text);
        findViewById(R.id.back_layout).setOnClickListener(this);
        // Runs last because subclasses set baseTitleLayout and baseTitleText here.
        initView();
    }

    protected void init() {
    }

    protected abstract int setLayoutViewId();

    protected abstract void initView();

    @Override
    public void onClick(View v) {
        // A subclass that overrides onClick replaces this, so back_layout then closes the screen
        // only if the override handles it.
        if (v.getId() == R.id.back_layout) {
            finish();
        }
    }
}
