/*
 * Writes captured images to external storage and passes the saved path to a WirelessUSGCallback.
 * saveImage and saveDcm follow the same steps. Each builds the folder from
 * WirelessUSGFragment.defaultPath, or uses a WirelessUSG folder when that path is null or empty.
 * Each names the file with a timestamp to the second and an optional tip, writes it, tells the
 * media scanner, then calls the callback. captureView turns a laid-out view into a bitmap that
 * either method can take.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.mimero.imaging.Frame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ImageSaver {

	/**
	 * type selects which callback method receives the path, and patient is passed through
	 * unchanged. The JPEG is written at quality 100.
	 */
	public static void saveImage(Context ctx, String tip, Bitmap bitmap,
			int type, WirelessUSGCallback callback, String patient) {
		String[] path = null;
		if (WirelessUSGFragment.defaultPath != null
				&& !WirelessUSGFragment.defaultPath.isEmpty()) {
			// A path such as a/b splits into [a, b]. The loop below then creates a and then a/b
			// under external storage one level at a time, since mkdir makes only the last
			// directory.
			path = WirelessUSGFragment.defaultPath.split("/");
		}
		File file = null;
		if (path != null) {
			file = new File(Environment.getExternalStorageDirectory(), path[0]);
			if (!file.exists()) {
				file.mkdir();
			}
			for (int i = 1; i < path.length; i++) {
				file = new File(file.getPath(), path[i]);
				if (!file.exists()) {
					file.mkdir();
				}
			}
		} else {
			file = new File(Environment.getExternalStorageDirectory(),
					"WirelessUSG");
			if (!file.exists()) {
				file.mkdir();
			}
		}
		// The name is the date, a space, then hours, minutes and seconds with no separators, plus
		// _tip when a tip is given. Two saves with the same tip in one second get the same name,
		// and the second replaces the first.
		SimpleDateFormat timestampFormat = new SimpleDateFormat(
				"yyyy-MM-dd HHmmss");
		String fileStr = null;
		if (tip != null) {
			fileStr = timestampFormat.format(System.currentTimeMillis()) + "_"
					+ tip + ".jpg";
		} else {
			fileStr = timestampFormat.format(System.currentTimeMillis())
					+ ".jpg";
		}
		file = new File(file, fileStr);
		// Set once the file is written; the callback is told of the path only then.
		boolean written = false;
		try (FileOutputStream os = new FileOutputStream(file)) {
			// On a write error the stream is still closed.
			written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This step runs even when the JPEG write failed. It adds the bitmap itself to the media
		// store under a fixed title, and any exception is only printed.
		try {
			MediaStore.Images.Media.insertImage(ctx.getContentResolver(),
					bitmap, "title", "description");
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + file.getAbsolutePath())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (callback != null && written) {
			// type 1 is an image, anything else a report
			if (type == 1) {
				callback.onSaveImage(file.getPath(), patient);
			} else {
				callback.onSaveReport(file.getPath(), patient);
			}
		}
	}

	/**
	 * The patient for the callback comes from item through WirelessUSGFragment.getPatient, where
	 * saveImage takes it as an argument. Toasts are shown directly, so this method must run on a
	 * thread with a Looper, normally the UI thread.
	 */
	public static void saveDcm(Context ctx, Bitmap bitmap, RecordItem item,
			Frame frame, String tip, WirelessUSGCallback callback) {
		DicomWriter dcmHelper = new DicomWriter();
		String[] path = null;
		// As in saveImage, a null or empty defaultPath means the WirelessUSG folder.
		if (WirelessUSGFragment.defaultPath != null
				&& !WirelessUSGFragment.defaultPath.isEmpty()) {
			path = WirelessUSGFragment.defaultPath.split("/");
		}
		File file = null;
		if (path != null) {
			file = new File(Environment.getExternalStorageDirectory(), path[0]);
			if (!file.exists()) {
				file.mkdir();
			}
			for (int i = 1; i < path.length; i++) {
				file = new File(file.getPath(), path[i]);
				if (!file.exists()) {
					file.mkdir();
				}
			}
		} else {
			file = new File(Environment.getExternalStorageDirectory(),
					"WirelessUSG");
			if (!file.exists()) {
				file.mkdir();
			}
		}
		SimpleDateFormat timestampFormat = new SimpleDateFormat(
				"yyyy-MM-dd HHmmss");
		String fileStr = null;
		if (tip != null) {
			fileStr = timestampFormat.format(System.currentTimeMillis()) + "_"
					+ tip + ".dcm";
		} else {
			fileStr = timestampFormat.format(System.currentTimeMillis())
					+ ".dcm";
		}
		file = new File(file, fileStr);
		// DicomWriter.write reports success as a boolean. Either way a centred toast tells the
		// user the result.
		if (dcmHelper.write(file, bitmap, item, frame)) {
			Uri dcmUri = Uri.fromFile(file);
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					dcmUri));
			Toast toast = Toast.makeText(ctx,
					ctx.getString(R.string.success_complete), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(ctx,
					ctx.getString(R.string.defeated_complete),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		// The callback runs only when the DICOM write succeeded.
		if (callback != null) {
			callback.onSaveDcm(file.getPath(),
					WirelessUSGFragment.getPatient(item));
		}

	}

	/**
	 * Width and height are read at call time, so the view must already be laid out; a zero size
	 * makes createBitmap throw. The background, or white when there is none, is painted first and
	 * the view is drawn over it.
	 */
	public static Bitmap captureView(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Drawable bg = v.getBackground();
		if (bg != null) {
			bg.draw(c);
		} else {
			c.drawColor(Color.WHITE);
		}
		v.draw(c);
		return b;
	}
}
