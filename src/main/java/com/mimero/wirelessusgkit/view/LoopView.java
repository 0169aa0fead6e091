/*
 * Keeps the wheel's position as a single pixel offset, totalScrollY, from which both drawing and
 * getSelectedItem derive the centred item relative to initPosition. Drags change the offset
 * directly, while flings and settling hand it to timer tasks. smoothScroll always aims at a whole
 * row, clamped to the first and last items.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wheel picker: the items scroll vertically and the one on the centre row is selected. FlingTask
 * and LoopTask move totalScrollY on a timer, LoopHandler redraws, settles and reports the choice.
 */
public class LoopView extends View {
	public enum Action {CLICK, FLING, DRAG}

	// visible rows; the middle one is the selection
	private static final int VISIBLE_ITEMS = 7;

	Handler handler = new LoopHandler(this);
	/**
	 * Pixels scrolled away from initPosition: positive values bring later items to the centre, and
	 * a multiple of itemHeight means a row is exactly centred.
	 */
	int totalScrollY = 0;
	// read by FlingTask; nothing sets it, so the wheel stops at its first and last item
	boolean isLoop = false;
	float lineSpacingMultiplier = 2.0f;
	float itemTextHeight;
	int initPosition = 0;
	List<String> items = new ArrayList<String>();
	OnItemSelectedListener onItemSelectedListener;

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector gestureDetector;
	/**
	 * Daemon timer: its tasks run on a background thread and do not keep the process alive.
	 */
	private Timer timer = new Timer(true);
	private TimerTask timerTask;
	private float lastY, downY, clickY;

	public LoopView(Context context) {
		this(context, null);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.GRAY);
		centerPaint.setTextSize(textSize);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setColor(Color.BLACK);
		// Whole pixels, so that one item is a whole number of scroll steps.
		itemTextHeight = (float) Math.ceil(textSize);
		gestureDetector = new GestureDetector(context, new FlingListener(this));
	}

	public void setItems(List<String> items) {
		this.items = items;
		totalScrollY = 0;
		invalidate();
	}

	public void setInitPosition(int position) {
		initPosition = position;
		totalScrollY = 0;
		invalidate();
	}

	public void setListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	private int itemHeight() {
		return (int) (lineSpacingMultiplier * itemTextHeight);
	}

	int getSelectedItem() {
		// Example: with itemHeight 80, initPosition 2 and totalScrollY 130, 130/80 rounds to 2,
		// giving index 4, which is then clamped into the list.
		int index = initPosition + Math.round(totalScrollY / (float) itemHeight());
		return Math.max(0, Math.min(items.size() - 1, index));
	}

	void cancelTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	void startFling(float velocityY) {
		// Cancelling first means only one task moves the wheel at a time; the new task runs every
		// 10 ms.
		cancelTimer();
		timerTask = new FlingTask(this, velocityY);
		timer.schedule(timerTask, 0, 10);
	}

	/**
	 * Scrolls the tapped row (CLICK) or the nearest row (FLING, DRAG) onto the centre row.
	 */
	void smoothScroll(Action action) {
		cancelTimer();
		int h = itemHeight();
		// Java's remainder takes the sign of the dividend: with h 80, a scroll of 130 gives offset
		// 50, which exceeds 40 and rounds up to 160, while -130 gives -50 and rounds down to -160.
		int offset = totalScrollY % h;
		int target;
		if (action == Action.CLICK) {
			// clickY is the tap's distance from the centre: a tap 170 px below it with h 80 rounds
			// to two rows, so the target moves two rows down.
			target = totalScrollY - offset + Math.round(clickY / h) * h;
		} else if (offset > h / 2) {
			target = totalScrollY - offset + h;
		} else if (offset < -h / 2) {
			target = totalScrollY - offset - h;
		} else {
			target = totalScrollY - offset;
		}
		// Limits the target to the range from the first item (-initPosition rows) to the last;
		// with 13 items, initPosition 2 and h 80, that range is -160 to 800.
		target = Math.max(-initPosition * h, Math.min((items.size() - 1 - initPosition) * h, target));
		timerTask = new LoopTask(this, target - totalScrollY);
		timer.schedule(timerTask, 0, 10);
	}

	void onItemSelected() {
		post(new SelectionNotifier(this));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items.isEmpty()) {
			return;
		}
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		// Splits the offset into whole rows and a remainder, so item initPosition+first+i is drawn
		// i rows from the centre, shifted up by the remainder.
		int first = totalScrollY / h;
		int offset = totalScrollY % h;
		// Runs from -4 to 4, one row beyond each edge of the seven visible rows, so rows that are
		// partly scrolled in are drawn as well.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = initPosition + first + i;
			if (index < 0 || index >= items.size()) {
				continue;
			}
			float y = centerY + i * h - offset;
			Paint paint = Math.abs(y - centerY) < h / 2f ? centerPaint : textPaint;
			// Lowering the baseline by a third of the text height places the glyphs near the row's
			// centre line.
			canvas.drawText(items.get(index), getWidth() / 2f, y + itemTextHeight / 3f, paint);
		}
		canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, textPaint);
		canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the detector reports the event as handled, the manual drag tracking below is
		// skipped.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			cancelTimer();
			lastY = event.getRawY();
			downY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses raw screen coordinates; moving the finger up raises totalScrollY.
			totalScrollY += (int) (lastY - event.getRawY());
			lastY = event.getRawY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A touch that barely moved is a tap on a row.
			if (Math.abs(event.getRawY() - downY) < itemHeight() / 4f) {
				clickY = event.getY() - getHeight() / 2f;
				smoothScroll(Action.CLICK);
			} else {
				smoothScroll(Action.DRAG);
			}
			break;
		}
		return true;
	}
}
