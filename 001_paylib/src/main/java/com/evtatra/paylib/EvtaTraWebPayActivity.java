/*
 * Shows a payment page in a full-screen WebView with a close button over it, and closes once the
 * page reaches a finish address or hands off to an outside app. onCreate reads "pay_type" and
 * "pay_url" from the launching Intent. PayWebViewClient intercepts navigation, turning app-scheme
 * URLs into Intents and setting appLaunched. onResume checks that flag so the page closes when the
 * user comes back from the app.
 */
package com.evtatra.paylib;

import android.app.Activity;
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

/**
 * WebView类型的付款方式（如：支付宝Wap）
 */
public class EvtaTraWebPayActivity extends Activity {
	
	/**
	 * Set once an outside app has been started and never reset for the life of the activity.
	 */
	private boolean appLaunched = false;
	private WebChromeClient chromeClient = new ProgressChromeClient();
	private WebViewClient webViewClient = new PayWebViewClient(this);
	/** 支付类型，如 alipay_wap 支付宝wap */
	private String payType = null;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		payType = getIntent().getStringExtra("pay_type");
		String pay_url = getIntent().getStringExtra("pay_url");
		// Without a URL there is nothing to show, so the activity closes before building any
		// views.
		if (TextUtils.isEmpty(pay_url)) {
			finish();
			return;
		}
		
		FrameLayout contentView = new FrameLayout(this);
		contentView.setBackgroundColor(Color.WHITE);
		ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(viewParams);

		WebView webView = new WebView(this);
		viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(viewParams);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebChromeClient(chromeClient);
		webView.setWebViewClient(webViewClient);
		contentView.addView(webView);
		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		float buttonHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		float buttonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
		
		// Added to the FrameLayout after the WebView, so it is drawn on top, in the top-left
		// corner.
		Button button = new Button(this);
		FrameLayout.LayoutParams buttonParam = new FrameLayout.LayoutParams((int) buttonWidth, (int) buttonHeight);
		button.setLayoutParams(buttonParam);
		button.setText("关闭");
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		button.setTextColor(Color.parseColor("#00aaee"));
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setVisibility(View.VISIBLE);
		// 添加到contentView当中
		contentView.addView(button);
		
		this.setContentView(contentView);
		
		// 启动WebView加载Url
		webView.loadUrl(pay_url);
		
		// The close button only finishes the activity; no pay result is reported from here.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EvtaTraWebPayActivity.this.finish();
			}
		});
	}
	
	private class PayWebViewClient extends WebViewClient {
		private Activity activity = null;
		
		public PayWebViewClient(Activity activity) {
			this.activity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 命中结束地址时关闭页面
			if (url.toLowerCase().equals("js://page/finish")
					|| url.toLowerCase().startsWith("http://fee.merchant.example")
					|| url.toLowerCase().startsWith("http://api.paysdk.example")) {
				EvtaTraWebPayActivity.this.finish();
				return true;
			}
			
			if (url.toLowerCase().startsWith("alipays://")) {
				// 本地启动支付宝
				try {
					Intent alipayIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					alipayIntent.addCategory("android.intent.category.BROWSABLE");
					// Adding BROWSABLE and clearing the component and selector means only apps
					// that accept browsable links can receive the parsed Intent, not a class named
					// in the URL.
					alipayIntent.setComponent(null);
					alipayIntent.setSelector(null);
					EvtaTraWebPayActivity.this.startActivity(alipayIntent);
					if (!appLaunched) {
						appLaunched = true;
					}
					return true;
				} catch (Exception e) {
					if (url.toLowerCase().startsWith("alipays://")) {
						String msg = "未安装支付宝客户端，无法支付";
						if (payType.equals("alipay_wap")) {
							msg = "未安装支付宝客户端，请点击继续支付";
						}
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						EvtaTraWebPayActivity.this.finish();
					}
					e.printStackTrace();
				}
				// Reached only after a failed launch, when the page is already finishing.
				return false;
			} else if (url.startsWith("intent://")) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setComponent(null);
					intent.setSelector(null);

					EvtaTraWebPayActivity.this.startActivity(intent);
					if (!appLaunched) {
						appLaunched = true;
					}
				} catch (Exception e) {
					// 非支付宝异常忽略处理
				}
				return true;
			}

			return false;
		}
	}
	
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 已跳转到外部应用，返回时关闭页面
		if (appLaunched) {
			this.finish();
		}
	}
}
