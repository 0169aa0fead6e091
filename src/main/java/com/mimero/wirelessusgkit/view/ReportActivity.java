package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The report page (assets/report/report_<reportType>.html) in a WebView, with the saved-image
 * thumbnails beside it. The page posts its messages to JsBridge.dispatch through
 * window.JsBridge.postMessage(json); ReportBridge answers through loadMTForJSWithJson.
 */
public class ReportActivity extends Activity {
	View savingLabel;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ReportBridge gets this activity before the adapter and the WebView below are created.
		ReportBridge.setContext(this);

		LinearLayout layout = new LinearLayout(this);
		ListView thumbnails = new ListView(this);
		thumbnails.setAdapter(ReportImageAdapter.getInstance(this));
		thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The page answers addReportImageSuccess, which selects the row.
				ReportImage item = (ReportImage) parent.getItemAtPosition(position);
				// A row that is already selected is not loaded again.
				if (!item.isSelected()) {
					ReportBridge.getInstance().loadImage(item.getBitmap(), position);
				}
			}
		});
		// The width is 0 with weight 1, against weight 3 for the page, so the list takes a quarter
		// of the width. -1 is MATCH_PARENT.
		layout.addView(thumbnails, new LinearLayout.LayoutParams(0, -1, 1));

		FrameLayout page = new FrameLayout(this);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page reaches this object as window.JsBridge, so the name has to stay "JsBridge".
		webView.addJavascriptInterface(new PageMessages(), "JsBridge");
		// The bridge holds the view before loadUrl, so the page's first message can already be
		// answered.
		ReportBridge.setWebView(webView);
		page.addView(webView);
		TextView saving = new TextView(this);
		saving.setText("Saving...");
		saving.setTextColor(Color.WHITE);
		// Half-transparent black. It is added after the WebView, so it covers the page when shown.
		saving.setBackgroundColor(0x80000000);
		saving.setGravity(Gravity.CENTER);
		saving.setVisibility(View.GONE);
		savingLabel = saving;
		page.addView(saving);
		layout.addView(page, new LinearLayout.LayoutParams(0, -1, 3));

		setContentView(layout);
		// reportType is read once here. A later change does not reload the page.
		webView.loadUrl("file:///android_asset/report/report_" + WirelessUSGFragment.reportType + ".html");
	}

	public class PageMessages {
		// Called on a WebView thread; ReportBridge shows toasts, so it runs on the UI thread.
		@JavascriptInterface
		public void postMessage(final String json) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JsBridge.dispatch(json);
				}
			});
		}
	}
}
