/*
 * Shows one web page in a WebView, with the start URL, a review value and a phone number taken
 * from the launching Intent. Page navigation is intercepted. A tel: link places a call to the
 * Intent's number, a link containing "review" opens GoodsReviewsActivity and closes this screen,
 * and any other link loads in the same WebView. The back key steps through the WebView history
 * before closing the activity, and the back icon closes it at once.
 */
package com.brivatec.app.shangcaigang.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivatec.app.shangcaigang.R;

public class WebIndex extends Activity implements View.OnClickListener{
	private WebView webview;
	String myurl = "";
	String review;
	String tel;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webindex);
		Intent intent =this.getIntent();
		// getStringExtra returns null when the extra is absent, so the "" default above is then
		// replaced by null.
		myurl = intent.getStringExtra("url");
		review=intent.getStringExtra("review");
		tel=intent.getStringExtra("tel");
		findViewById(R.id.iv_goback).setOnClickListener(this);
		webview = (WebView) findViewById(R.id.webview1);
		webview.setWebChromeClient(new WebChromeClient() { 
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        		// Delegates to the default alert handling; the override adds no behavior of its
        		// own.
        		return super.onJsAlert(view, url, message, result);
                 	} 
		});  
				WebSettings wSet = webview.getSettings();  
				wSet.setJavaScriptEnabled(true);  
				wSet.setBuiltInZoomControls(false);
				wSet.setBlockNetworkImage(false); 
				wSet.setAppCacheEnabled(true);
				wSet.setCacheMode(WebSettings.LOAD_DEFAULT);
				wSet.setJavaScriptCanOpenWindowsAutomatically(true);

				wSet.setUseWideViewPort(true);
				wSet.setLoadWithOverviewMode(true);
				wSet.setDatabaseEnabled(true);
				wSet.setDomStorageEnabled(true);
				wSet.setSupportMultipleWindows(true);

				wSet.setDefaultTextEncodingName("utf-8");  
		        webview.loadUrl(myurl);
				webview.setWebViewClient(new WebViewClient() { 
		//拦截链接：拨打电话、跳转评价页，其余在本页面内打开
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The number dialed is the tel extra from the Intent, not the number in the link, and
			// ACTION_CALL dials without a confirmation step.
			if(url.startsWith("tel:")){
			Intent intent2 = new Intent("android.intent.action.CALL", Uri.parse("tel:"+tel));
			startActivity(intent2);
			}else if(url.contains("review")){
				Intent intent3 = new Intent(WebIndex.this, GoodsReviewsActivity.class);
				intent3.putExtra("Review", review);
				startActivity(intent3);
				// The activity finishes, so backing out of the reviews screen does not return to
				// this page.
				finish();
			}else{
			view.loadUrl(url);
			}
			// Returning true means the WebView does no loading of its own, which is why the else
			// branch loads the URL itself.
			return true;
		}
		});
	    
	}

	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	         webview.goBack();
	         return true;
	      }
	    // Back with no history left closes the activity, yet the method still returns false for
	    // that key.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    	this.finish();
	    return false;
	  }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_goback:
			finish();
			break;
			
		default:
			break;
		}
	}
}
