/*
 * Shows a server page in a WebView under the shared title bar. init reads the intent extras and
 * settles the URL, and initView then loads it. Type 100 builds a news URL from newsId; otherwise
 * an explicit url extra is used, and without one a URL is built from type and webKey. Links are
 * loaded back into the same WebView, and a progress dialog covers each page load.
 */
package com.pelritix.ride.personal.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.RequestDialog;

/**
 * web html activity
 */
public class WebActivity extends BaseActivity {

    private static final String TAG = "WebActivity";

    private WebView webView;

    private String title;

    private int type = 0;

    private String webKey;

    private String url;

    private String newsId;

    @Override
    protected int setLayoutViewId() {
        return R.layout.web_activity;
    }

    @Override
    protected void init() {
        newsId = getIntent().getStringExtra("newsId");
        type = getIntent().getIntExtra("type", 0);
        title = getIntent().getStringExtra("title");
        webKey = getIntent().getStringExtra("webKey");
        if (TextUtils.isEmpty(webKey)) {
            webKey = "";
        }
        url = getIntent().getStringExtra("url");
        // With type 100 any url extra is ignored; for example newsId "7" appends "&newsId=7" to
        // the base URL, and a null newsId is appended as the text "null".
        if (type == 100) {
            url = getString(R.string.server_base_url) + "app/other?requestType=50004&industryId=1&newsId=" + newsId;
        } else {
            if (TextUtils.isEmpty(url)) {
                url = getString(R.string.server_base_url) + "app/other?requestType=50001&industryId=1&type=" + type + "&webKey=" + webKey;
            }
        }

    }

    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(title);

        webView = findViewById(R.id.user_agreement_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this view and returning true keeps the navigation inside
                // this WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                RequestDialog.show(WebActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                RequestDialog.dismiss(WebActivity.this);
            }
        });
        webView.loadUrl(url);
    }
}
