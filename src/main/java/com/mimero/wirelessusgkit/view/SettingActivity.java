/*
 * Builds the channel list from the intent and shows it on a LoopView centred on the current
 * channel. The listener tracks the wheel's choice in selected, and OK hands that value back with
 * RESULT_OK. The information checkbox applies its change at once through WirelessUSGFragment
 * instead of through the result.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe settings: a wheel of Wi-Fi channels (1..13, or the 5 GHz channels when "is5g") starting at
 * "channel", and the information toggle. OK returns the picked channel as the int extra "channel".
 */
public class SettingActivity extends Activity {
	private static final int[] CHANNELS_5G = {40, 44, 48, 149, 153, 157, 161, 165};

	/**
	 * Kept in the same order as the wheel's items, so an index into the items also works here.
	 */
	List<Integer> channels = new ArrayList<Integer>();
	int selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra counts as channel 1.
		int current = intent.getIntExtra("channel", 1);
		if (intent.getBooleanExtra("is5g", false)) {
			for (int channel : CHANNELS_5G) {
				channels.add(channel);
			}
		} else {
			for (int channel = 1; channel <= 13; channel++) {
				channels.add(channel);
			}
		}
		List<String> items = new ArrayList<String>();
		for (int channel : channels) {
			items.add("" + channel);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Wi-Fi channel");
		layout.addView(title);
		LoopView channelView = new LoopView(this);
		channelView.setItems(items);
		// indexOf gives -1 for a channel that is not in the list, and that is clamped to 0:
		// channel 6 with is5g centres 40, while 149 centres index 3.
		channelView.setInitPosition(Math.max(0, channels.indexOf(current)));
		// Set before any scrolling, so pressing OK without touching the wheel returns the centred
		// channel.
		selected = channels.get(Math.max(0, channels.indexOf(current)));
		channelView.setListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				selected = channels.get(index);
			}
		});
		layout.addView(channelView);

		// Shows or hides the text over the image.
		CheckBox information = new CheckBox(this);
		information.setText("Show information");
		// Checked unless the intent sets "information" to false.
		information.setChecked(intent.getBooleanExtra("information", true));
		information.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				WirelessUSGFragment.setImageShowInformation(isChecked);
			}
		});
		layout.addView(information);

		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("channel", selected);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
