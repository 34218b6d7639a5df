/*
 * Loads a payment page into a WebView, taking its address from the "redirectUri" intent extra.
 * Every navigation stays inside that WebView, and the progress dialog shows from each page start
 * until that page finishes. Tapping the back layout broadcasts "payu_success" and then closes the
 * screen, so any listener for that action can refresh.
 */
package com.pelritix.ride.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelritix.ride.R;
import com.pelritix.ride.base.BaseActivity;
import com.pelritix.ride.utils.RequestDialog;

public class PayUWebActivity extends BaseActivity {
    private WebView webView;
    /**
     * Overwritten in initView by the intent extra, which makes it null when the extra is absent.
     */
    private String redirectUri = "https://www.baidu.com";


    @Override
    protected void initView() {
        baseTitleLayout.setVisibility(View.VISIBLE);
        baseTitleText.setText(getString(R.string.payment_payu));
        redirectUri = getIntent().getStringExtra("redirectUri");
        Log.i(TAG, "redirectUri" + redirectUri);
        webView = (WebView) findViewById(R.id.payu_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //支持js
        webSettings.setDomStorageEnabled(true);   //html5的本地存储
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath()); //设置缓存路径
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true); //启用Application Caches
        webSettings.setBuiltInZoomControls(false); //不显示内嵌的缩放按钮
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBlockNetworkImage(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSaveFormData(false);
        webSettings.setLoadsImagesAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps redirects in this WebView instead
                // of passing them to another app.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown on every page start, redirects included, and dismissed in onPageFinished.
                RequestDialog.show(PayUWebActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                RequestDialog.dismiss(PayUWebActivity.this);
            }

        });

        webView.loadUrl(redirectUri);
    }

    /**
     * Back handling is done here without calling super. The broadcast carries no extras, so
     * receivers decide what to reload.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_layout:
                Intent intent = new Intent();
                intent.setAction("payu_success");
                sendBroadcast(intent);
                finish();
                break;
        }
    }

    @Override
    protected int setLayoutViewId() {
        return R.layout.payu_web_activity;
    }
}
