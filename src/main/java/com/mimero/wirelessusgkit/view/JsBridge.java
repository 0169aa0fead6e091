/*
 * Builds and parses the small JSON messages exchanged with a web page. A built message has a
 * Function name plus either one Param or Param1 and Param2. A parsed message must carry Param as
 * an array. dispatch maps each known Function name to a call on ReportBridge.getInstance(), and
 * unknown names do nothing.
 */
package com.mimero.wirelessusgkit.view;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
	/**
	 * Builds the text from HashMap.toString(), so key order follows HashMap iteration, not
	 * insertion. Param values go in as given, without added quotes, while the Function name is
	 * quoted. For other array lengths, only the Function entry is included.
	 */
	public static String toJsonMap(String key, String[] value) {
		// 然后声明一个HashMap,接收数据
		HashMap map = new HashMap();

		// 把数据放到Map里面
		map.put("\"Function\"", "\"" + key + "\"");
		if (value.length == 1) {
			map.put("\"Param\"", value[0]);
		} else if (value.length == 2) {
			map.put("\"Param1\"", value[0]);
			map.put("\"Param2\"", value[1]);
		}
		// 把数据从Map中取出来
		String result = map.toString();
		// Replaces every '=', including any inside the key or parameter values, so a value such as
		// a=b becomes a:b.
		result = result.replace("=", ":");// 把=替换成:
		return result;
	}

	public static String makeJson(String key, String[] value) {
		Log.d("---------->", "makeJSONWith: " + key + "-->" + value);
		String jsonMapString = null;
		// Builds the JSON by concatenation, quoting each value but not escaping it. Any array
		// length other than one or two returns null.
		if (value.length == 1) {
			jsonMapString = "{" + "\"Function\"" + ":" + "\"" + key + "\""
					+ "," + "\"Param\"" + ":" + "\"" + value[0] + "\"" + "}";
		} else if (value.length == 2) {
			jsonMapString = "{" + "\"Function\"" + ":" + "\"" + key + "\""
					+ "," + "\"Param1\"" + ":" + "\"" + value[0] + "\"" + ","
					+ "\"Param2\"" + ":" + "\"" + value[1] + "\"" + "}";
		}
		return jsonMapString;
	}

	public static void dispatch(String json) {
		String func = null;
		String[] args = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			func = jsonObject.getString("Function");
			JSONArray jsonArray = jsonObject.getJSONArray("Param");
			args = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				args[i] = jsonArray.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		switch (func) {
		case "saveReport":
			ReportBridge.getInstance().saveReport(args);
			break;
		case "loadImage":
			Bitmap bitmap = WirelessUSGFragment.imageArea2Bitmap();
			ReportBridge.getInstance().loadImage(bitmap, 0);
			break;
		case "startSave":
			ReportBridge.getInstance().showReportView();
			break;
		case "loadObsList":
			ReportBridge.getInstance().loadList();
			break;
		case "addReportImageCallback":
			ReportBridge.getInstance().showOverflowToast();
			break;
		case "deleteReportImageCallback":
			// Both image callbacks expect args[0] to be an integer index written as a string.
			int index = Integer.parseInt(args[0]);
			ReportBridge.getInstance().onImageDeleted(index);
			break;
		case "addReportImageSuccess":
			int index2 = Integer.parseInt(args[0]);
			ReportBridge.getInstance().onImageAdded(index2);
			break;
		case "notHaveImages":
			ReportBridge.getInstance().showNoImageToast();
			break;
		default:
			break;
		}
	}
}
