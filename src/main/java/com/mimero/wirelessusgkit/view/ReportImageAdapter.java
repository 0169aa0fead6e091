/*
 * Adapter of ReportImage rows, held as a singleton so ReportBridge can reach it without a context.
 * Items are appended with addItem and marked by position through selectItem and deselectItem. Each
 * selected row shows its bitmap on a green background with the select button visible; other rows
 * are white with the button hidden.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimero.wirelessusgkit.R;

import java.util.ArrayList;
import java.util.List;

public class ReportImageAdapter extends BaseAdapter {
	private Context context;
	private List<ReportImage> items;
	private static ReportImageAdapter instance = null;

	/**
	 * A null context never creates the adapter, so callers without one get the existing instance
	 * or null.
	 */
	public static ReportImageAdapter getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new ReportImageAdapter(context);
		}
		return instance;
	}

	private ReportImageAdapter(Context context) {
		this.context = context;
		items = new ArrayList<ReportImage>();
	}

	protected void addItem(ReportImage item) {
		items.add(item);
		notifyDataSetChanged();
	}

	protected void selectItem(int position) {
		// Positions at or past the end are ignored; only the upper bound is checked.
		if (items != null && position < items.size()) {
			items.get(position).setSelected(true);
			notifyDataSetChanged();
		}
	}

	protected void deselectItem(int position) {
		if (items != null && position < items.size()) {
			items.get(position).setSelected(false);
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the other mutators, this does not call notifyDataSetChanged, so rows on screen keep
	 * their highlight until the next notification.
	 */
	protected void deselectAll() {
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).setSelected(false);
			}
		}
	}

	protected void clearItems() {
		if (items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Drops the singleton and its context so the next getInstance with a context starts empty. The
	 * list is cleared without notifying, as the adapter is being discarded.
	 */
	protected void release() {
		if (items != null) {
			items.clear();
		}
		instance = null;
		context = null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReportImageHolder holder = null;
		// Each recycled row carries its holder as the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			holder = new ReportImageHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.report_images_item, parent, false);
			holder.image = (ImageView) convertView
					.findViewById(R.id.report_image_item);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.report_image_ly);
			holder.selectButton = (ImageView) convertView
					.findViewById(R.id.report_select_btn);
			convertView.setTag(holder);
		} else {
			holder = (ReportImageHolder) convertView.getTag();
		}
		if (items.get(position).isSelected()) {
			holder.layout.setBackgroundColor(Color.parseColor("#00ff00"));
			holder.selectButton.setVisibility(View.VISIBLE);
		} else {
			holder.layout.setBackgroundColor(Color.parseColor("#ffffff"));
			holder.selectButton.setVisibility(View.INVISIBLE);
		}
		holder.image.setImageBitmap(items.get(position).getBitmap());
		return convertView;
	}

	private class ReportImageHolder {
		ImageView image;
		ImageView selectButton;
		LinearLayout layout;
	}
}
