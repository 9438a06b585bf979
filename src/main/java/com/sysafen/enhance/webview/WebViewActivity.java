/*
 * Shows a full-screen web page whose address comes from the launching intent's "url" extra, with a
 * close image in the top-right corner that finishes the activity. The page runs with JavaScript
 * enabled, its console messages go to the debug log, and links followed inside it load in the same
 * view. When no address arrives, the activity logs an error and finishes without building any
 * views.
 */
package com.sysafen.enhance.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sysafen.enhance.Log;

public class WebViewActivity extends Activity {

	private static final String TAG = "enhance.sdk.webview.WebViewActivity";
	private WebView m_webView;
	private ImageView m_closeButtonView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    Log.d(TAG, "onCreate");
			
	    String url = null;
		// If the intent has no extras, the lookup throws and the empty catch leaves url null, so
		// the else branch finishes the activity.
		try {
		    Bundle extras = getIntent().getExtras();
			url = extras.getString("url");
		} catch (Throwable t) {}
	    
	    if (url != null) {
			// The title bar must be removed before any content is added, so this comes ahead of
			// addContentView further down.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
			m_webView = new WebView(this);
			m_webView.getSettings().setJavaScriptEnabled(true);
			
			m_webView.setWebChromeClient(new WebChromeClient() {
				public boolean onConsoleMessage(ConsoleMessage cm) {
					Log.d(TAG, "javascript: " + cm.message());
					// Returning false leaves the WebView's default console handling in place as
					// well as this log line.
					return false;
				}
			});
			
			m_webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
	
			m_webView.loadUrl(url);
	
			m_closeButtonView = new ImageView(this);
	
			// The close image is found by resource name at runtime, so the drawable must exist in
			// the host app's package under that name.
			int closeButtonId = getResources().getIdentifier("fgl_webview_close", "drawable", getPackageName());
			m_closeButtonView.setImageResource(closeButtonId);
			m_closeButtonView.setScaleType(ImageView.ScaleType.FIT_XY);
			m_closeButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "close button tapped");
					finish();
				}
			});
	
			RelativeLayout rl = new RelativeLayout(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(rlp);
	
			RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl.addView(m_webView, wvlp);
			
			// The button is a fixed 100 by 100 pixels, and it is added after the web view so that
			// it is drawn on top of the page.
			RelativeLayout.LayoutParams cblp = new RelativeLayout.LayoutParams(100, 100);
			cblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			cblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl.addView(m_closeButtonView, cblp);
	
			addContentView(rl, rlp);
	    } else {
	    	Log.e(TAG, "url not provided in bundle");
	    	finish();
	    }

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    Log.d(TAG, "onDestroy");
	    m_webView = null;
	}
	
}
