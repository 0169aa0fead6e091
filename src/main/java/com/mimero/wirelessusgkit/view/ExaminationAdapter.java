/*
 * List adapter that shows each string of a name list as one row, inflating a tablet or phone
 * layout as WirelessUSGFragment.isTablet decides. Rows are recycled: the holder stored in each
 * row's tag keeps its text view, so the view lookup happens only once per inflated row.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimero.wirelessusgkit.R;

import java.util.List;

public class ExaminationAdapter extends BaseAdapter {
	private Context context;
	private List<String> names;

	public ExaminationAdapter(Context ctx, List<String> names) {
		this.context = ctx;
		this.names = names;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExaminationHolder holder = null;
		// A null convertView means there is no recycled row to reuse, so a new one is inflated and
		// its holder is attached as the tag.
		if (convertView == null) {
			holder = new ExaminationHolder();
			if (WirelessUSGFragment.isTablet(context)) {
				convertView = View.inflate(context, R.layout.examination_view,
						null);
			} else {
				convertView = View.inflate(context,
						R.layout.examination_view_phone, null);
			}
			holder.nameView = (TextView) convertView
					.findViewById(R.id.examination_name);
			convertView.setTag(holder);
		} else {
			holder = (ExaminationHolder) convertView.getTag();
		}
		holder.nameView.setText(names.get(position));
		return convertView;
	}

	public class ExaminationHolder {
		TextView nameView;
	}

}
