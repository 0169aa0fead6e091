/*
 * Singleton bridge between the report WebView and native code. The static context and WebView must
 * be set with setContext and setWebView before use. Context is cast to Activity, and to
 * ReportActivity in showReportView. Every WebView or adapter change is posted with runOnUiThread.
 * Data reaches the page as a JSON string passed to the JavaScript function loadMTForJSWithJson,
 * and selection changes go to the shared ReportImageAdapter.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.mimero.wirelessusgkit.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReportBridge {
	private static ReportBridge instance = null;
	private static Context context;
	private static WebView webView;
	private static String listJson;

	private ReportBridge() {
	}

	public static ReportBridge getInstance() {
		if (instance == null) {
			instance = new ReportBridge();
		}
		return instance;
	}

	public static void setContext(Context context) {
		ReportBridge.context = context;
	}

	public static void setListJson(String items) {
		listJson = items;
	}

	public static void setWebView(WebView view) {
		webView = view;
	}

	/**
	 * The bitmap is sent as a Base64 JPEG, with id sent as text.
	 */
	public void loadImage(Bitmap bitmap, int id) {
		String encodedString = encodeBitmap(bitmap);
		final String transferMsg = JsBridge.makeJson("loadRawImage",
				new String[] { encodedString, "" + id });
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:loadMTForJSWithJson('" + transferMsg
						+ "')");
			}
		});
	}

	/**
	 * Sends the string last given to setListJson; nothing checks that it was ever set.
	 */
	public void loadList() {
		renderList(listJson);
	}

	private void renderList(String json) {
		final String transferMsg = JsBridge.toJsonMap("loadListJson",
				new String[] { json });
		Log.e("TTTT", "loadListJson: ------------------->" + transferMsg);

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:loadMTForJSWithJson('" + transferMsg
						+ "')");
			}
		});
	}

	public void showOverflowToast() {
		Toast.makeText(
				context,
				context.getResources().getString(
						R.string.report_add_images_overflow), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * getInstance(null) only returns an adapter built earlier with a context; it never creates
	 * one.
	 */
	public void onImageDeleted(final int position) {
		Log.e("TTTT", "deleteReportImage: ---" + position);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReportImageAdapter.getInstance(null).deselectItem(position);
			}
		});
	}

	public void onImageAdded(final int position) {
		Log.e("TTTT", "addReportImageSuccess: ---" + position);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReportImageAdapter.getInstance(null).selectItem(position);
			}
		});
	}

	/**
	 * json[0] holds Base64 image data, optionally preceded by a base64, prefix. The decoded bitmap
	 * goes to WirelessUSGFragment.saveReport, then the activity is finished and all selections are
	 * cleared.
	 */
	public void saveReport(String[] json) {
		Bitmap image = decodeBitmap(json[0]);
		WirelessUSGFragment.saveReport(image);
		Activity act = (Activity) context;
		act.finish();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReportImageAdapter.getInstance(null).deselectAll();
			}
		});
	}

	public void showNoImageToast() {
		Log.e("TTTT", "noSelectImages: ");
		Toast.makeText(context,
				context.getResources().getString(R.string.report_no_select_image),
				Toast.LENGTH_LONG).show();
	}

	public void showReportView() {
		final ReportActivity act = (ReportActivity) context;
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.savingLabel.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Returns null for a null bitmap or on an IOException. Otherwise it returns a quality-100 JPEG
	 * as one unwrapped Base64 line, with no newlines to break the JavaScript call string.
	 */
	public static String encodeBitmap(Bitmap bitmap) {
		String encodedString = null;
		ByteArrayOutputStream bStream = null;
		try {
			if (bitmap != null) {
				bStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
				bStream.flush();
				bStream.close();
				encodedString = Base64.encodeToString(bStream.toByteArray(),
						Base64.NO_WRAP);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (bStream != null) {
					bStream.flush();
					bStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return encodedString;
	}

	public static Bitmap decodeBitmap(String b64) {
		String asBegin = "base64,";
		// Everything up to and including base64, is dropped, so a data URL prefix is skipped. If
		// the marker is absent, indexOf gives -1 and the first six characters are cut. A null
		// result means the bytes did not decode as an image.
		int index = b64.indexOf(asBegin);
		b64 = b64.substring(index + asBegin.length());
		byte[] bmpArray = Base64.decode(b64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bmpArray, 0, bmpArray.length);
	}
}
