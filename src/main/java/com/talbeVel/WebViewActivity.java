/*
 * Shows a web page in a WebView, with a back button, a progress bar and a title. The caller passes
 * the address in the "tikkrr_url_extra" extra and may pass a title in "title_extra". initializeUI
 * must run after setContentView because it looks up views, and onCreate depends on it having set
 * mWebView.
 */
package com.talbeVel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixreVio.widgets.CustomTextView;

/**
 * As we know the name of this activity WebViewActivity, this is the activity which opens up a WebView.
 * It loads the url as passed by the activity calling it.
 *
 */
public class WebViewActivity extends Activity {

	private WebView mWebView;

	public void initializeUI() {
		mWebView = (WebView) findViewById(R.id.webView1);
		ImageView backbtn = (ImageView) findViewById(R.id.back_btn);
		try {

			mWebView.getSettings().setLoadsImagesAutomatically(true);

			// JavaScript is turned on so that pages needing scripts can run.
			mWebView.getSettings().setJavaScriptEnabled(true);

			mWebView.getSettings().setSupportMultipleWindows(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			
			backbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		initializeUI();
		
		final ProgressBar  mCircularProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		CustomTextView title=(CustomTextView)findViewById(R.id.upper_boarder_setting);
		// The title starts empty and keeps that value unless a title extra is passed.
		title.setText("");
		try {
			// If the intent has no extras, the resulting exception is caught below, and no page or
			// title is set.
			final String facebookURL = getIntent().getExtras().getString("tikkrr_url_extra");

			mWebView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// The bar is made visible on each progress update and hidden once progress
					// reaches 100.
					mCircularProgressBar.setVisibility(View.VISIBLE);
					if (progress == 100) {
						mCircularProgressBar.setVisibility(View.GONE);
					}
				}
			});

			mWebView.loadUrl(facebookURL);
			
			String tittle=getIntent().getExtras().getString("title_extra");
			
			if(tittle!=null){
				
				title.setText(tittle);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
