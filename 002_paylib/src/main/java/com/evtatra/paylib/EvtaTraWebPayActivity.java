package com.evtatra.paylib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.URISyntaxException;

public class EvtaTraWebPayActivity extends Activity {

    public static final String KEY_PAY_URL = "pay_url";

    private WebChromeClient chromeClient = null;
    private WebViewClient viewClient = null;

    private boolean finishOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        chromeClient = new MyWebChromeClient();
        viewClient = new MyWebViewClient(this);

        String payUrl = getIntent().getStringExtra(KEY_PAY_URL);
        if (TextUtils.isEmpty(payUrl)) {
            finish();
            return;
        }

        // Built in code without a layout resource; the WebView fills the FrameLayout, and the
        // button, added second, draws above it.
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // A fixed mobile-browser user agent replaces the WebView default, so the pay page sees
        // that string instead of the real device's.
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 6.0; zh-CN; FRD-DL00 Build/HUAWEIFRD-DL00) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 UCBrowser/11.0.8.858 U3/0.8.0 Mobile Safari/534.30");

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);

        layout.addView(webView);

        int buttonWidthDp = 60;
        int buttonHeightDp = 48;

        // Converts dp to pixels for the current screen; for example, 60dp becomes 180px and 48dp
        // becomes 144px at density 3.0.
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonWidthDp, getResources().getDisplayMetrics());
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonHeightDp, getResources().getDisplayMetrics());

        final Button closeBtn = new Button(this);
        closeBtn.setLayoutParams(new FrameLayout.LayoutParams(buttonWidth, buttonHeight));
        closeBtn.setText("关闭");
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeBtn.setTextColor(Color.parseColor("#00AAEE"));
        closeBtn.setBackgroundColor(Color.TRANSPARENT);
        closeBtn.setVisibility(View.VISIBLE);

        layout.addView(closeBtn);

        setContentView(layout);

        // Loading starts only after the content view is attached; the close listener is set right
        // after, in the same onCreate call.
        webView.loadUrl(payUrl);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (finishOnResume) finish();
    }

    private class MyWebChromeClient extends WebChromeClient {

        public void onProgressChanged (WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }

    private class MyWebViewClient extends WebViewClient {

        private Activity activity = null;

        public MyWebViewClient(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returning true keeps the WebView from loading the URL itself, and false lets it load
         * normally. The URL is lowercased before matching, so the scheme and prefix checks ignore
         * case.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Either target ends the page and returns control to the activity below this one.
            if (url.toLowerCase().equals("js://page/finish")
                    || url.toLowerCase().startsWith("http://fee.example")) {
                finish();
                return true;
            }

            if (url.toLowerCase().startsWith("alipays://")) {
                try {
                    Intent alipayIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    alipayIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    alipayIntent.setComponent(null);
                    alipayIntent.setSelector(null);
                    startActivity(alipayIntent);
                    return true;
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    if (url.toLowerCase().startsWith("alipays://"))
                        Toast.makeText(activity, "未安装支付宝客户端或支付宝版本不支持", Toast.LENGTH_LONG).show();

                    e.printStackTrace();
                }
                return true;
            }

            return false;
        }
    }
}
