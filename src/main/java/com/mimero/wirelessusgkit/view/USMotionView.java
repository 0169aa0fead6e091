/*
 * Shows a scrolling waterfall bitmap of motion data, overlays user-placed measurement cursors, and
 * converts the cursor span into a heart rate. setData swaps in a new frame, clears the markers and
 * refreshes the bound text view. bindHeartRateView installs a touch listener that places the
 * cursors and drags them, but only after setTouchEnabled(true). onDraw stretches the bitmap over
 * the view, draws the cursors and then drawTimeline, and all of it follows the optional vertical
 * flip. updateHeartRate reads frame timestamps at the cursor positions and writes the rate into
 * the TextView given to bindHeartRateView, so it needs that view to be set first.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.WaterfallFrame;
import com.mimero.wirelessusgkit.R;

import java.util.Date;

public class USMotionView extends View {
    /**
     * Current frame; its waterfall gives both the bitmap that is drawn and the per-frame
     * timestamps used by the timeline and heart-rate code.
     */
    WaterfallFrame motionData;

    // Markers

    protected ImageRenderer.Point cursor1;
    /**
     * Both cursors are view pixel coordinates, clamped to the view bounds by the touch listener;
     * they are created together on the first touch that activates the markers.
     */
    protected ImageRenderer.Point cursor2;
    protected boolean markersActive;
    protected boolean draggingFirst;
    protected boolean draggingSecond;
    /**
     * Icon drawn at each cursor, decoded and resized once on first use and then reused for every
     * later draw.
     */
    protected Bitmap cursorIcon = null;
    boolean flipped = false;

    // Grid


    static Date referenceTime;
    /**
     * Six vertical paths rebuilt by setGridPaths.
     */
    Path[] paths;

    Bitmap bitmap;

    protected TextView heartRateText = null;
    protected boolean touchEnabled = false;


    // Constructors

    public USMotionView(Context context) {
        super(context);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public USMotionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    // drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Mirrors the whole canvas about its horizontal centre line, so the bitmap, markers and
        // timeline are all drawn upside down together.
        if (flipped) {
            canvas.scale(1f, -1f, getWidth() / 2, getHeight() / 2);
        }
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            int heightOffset = getHeight();
            // The bitmap is stretched independently in x and y to fill the view, so one bitmap
            // column is getWidth()/bitmap.getWidth() pixels wide.
            matrix.setScale((float) getWidth() / bitmap.getWidth(), (float) (heightOffset) / bitmap.getHeight());
            canvas.drawBitmap(bitmap, matrix, null);
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.YELLOW);
            p.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10},
                    1));
            p.setStrokeWidth(2);
            if (markersActive) {
                canvas.drawLine(cursor1.x, 0, cursor1.x, getHeight(), p);
                canvas.drawLine(cursor2.x, 0, cursor2.x, getHeight(), p);
                // Four extra dashed lines split the cursor span into five equal parts, the same
                // five intervals that updateHeartRate counts as beats.
                float delta = (cursor2.x - cursor1.x) / (float) 5;
                for (int i = 1; i <= 4; i++) {
                    canvas.drawLine(cursor1.x + i * delta, 0, cursor1.x + i * delta, getHeight(), p);
                }
                // Decodes the resource at full size only when no cached icon exists, then builds a
                // 60 by 60 copy that is kept in cursorIcon.
                if (this.cursorIcon == null) {
                    Bitmap bm_big = BitmapFactory.decodeResource(getResources(), R.mipmap.cha);
                    float ow = bm_big.getWidth();
                    float oh = bm_big.getHeight();
                    float w = 60;
                    float h = 60;
                    Matrix matrix2 = new Matrix();
                    matrix.setScale(w / ow, h / (float) oh);
                    this.cursorIcon = Bitmap.createBitmap(bm_big, 0, 0, (int) ow, (int) oh, matrix, true);
                }
                if (this.cursorIcon != null && cursor1 != null && cursor2 != null) {
                    // Offsetting by 30 centres the 60-pixel icon on the cursor, which matches the
                    // ±30 hit box used when a drag starts.
                    canvas.drawBitmap(this.cursorIcon, cursor1.x - 30, cursor1.y - 30, null);
                    canvas.drawBitmap(this.cursorIcon, cursor2.x - 30, cursor2.y - 30, null);
                }
            }
            // Called inside the bitmap branch, so no timeline is drawn until a frame with a bitmap
            // has been set.
            drawTimeline(canvas);

        }

    }

    /**
     * Every new frame turns the markers off and stops any drag, and the updateHeartRate call then
     * shows the "- bpm" placeholder because markersActive is false.
     */
    public void setData(WaterfallFrame newData, boolean flipped) {
        motionData = newData;
        this.flipped = flipped;
        if (motionData != null) {
            bitmap = motionData.waterfall.getBitmap();
            markersActive = false;
            draggingFirst = false;
            draggingSecond = false;
            invalidate();
            updateHeartRate();
        }
    }

    // Draws one-second ticks along the bottom edge, aligned to the frame timestamps
    private void drawTimeline(Canvas canvas) {
        Paint p = new Paint();
        p.setStrokeWidth(1);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);

        canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, p);

        // Pixels per bitmap column; the timeline code treats each stored frame as one column.
        float scale = getWidth() / (float) bitmap.getWidth();
        int n = 0;
        float offset = 0f;

        int count = motionData.waterfall.getFrames().size();
        if (count < 1) return;
        // Frames fill indices 101-count through 100, so while fewer than 100 frames exist the
        // oldest frame fixes referenceTime. Once the buffer is full the last value is kept, and
        // because the field is static, every instance shares it.
        if (count < 100) {
            referenceTime = motionData.waterfall.getFrameTime(100 - count + 1);
        }
        if (referenceTime == null) return;

        if (count < 99) {
            canvas.drawLine(getWidth() - count * scale + offset, getHeight(), getWidth() - count * scale + offset, getHeight() - 20, p);

        }
        // Walks the frames from oldest to newest. Each pass finds the run of frames that covers
        // the next whole second after referenceTime and draws one group of ticks for it.
        for (int i = 1; i < count && motionData.waterfall.getFrameTime(100 - (count - i)) != null; i++) {
            int j = 1;

            while (i + j <= count) {
                Date d1 = motionData.waterfall.getFrameTime(100 - (count - (i + j)));
                Date d2 = motionData.waterfall.getFrameTime(100 - (count - (i + j - 1)));

                if (d1 == null) break;

                // Time of the candidate frame after the start of the current second n; frames less
                // than a full second past it extend the run.
                float t1 = d1.getTime() - (referenceTime.getTime() + 1000 * n);
                float t2 = d2.getTime() - (referenceTime.getTime() + 1000 * n);

                if (t1 < 1000) {
                    j++;
                    continue;
                }

                // Steps back one frame when the previous frame was closer to the one-second mark
                // than the frame that first passed it.
                if ((t1 - 1000) > Math.abs((t2 - 1000)))
                    j--;

                // Example: with frames every 250 ms and a scale of 10, frame 5 is the first to
                // reach 1000 ms. That gives j = 4, delta = 40 px, and ticks at 8, 16, 24, 32 and
                // 40 px, where only the fifth is 25 px tall.
                float delta = j * scale;

                float delta2 = delta / 5;

                int i3 = 1;
                float height = 10;

                // Groups that would start within 5 px of the left edge are skipped, but offset and
                // n still advance, so later groups stay aligned.
                if (getWidth() - count * scale + offset > 5) {
                    while (i3 < 6) {
                        if (i3 % 5 == 0)
                            height = 25;

                        canvas.drawLine(getWidth() - count * scale + offset + i3 * delta2, getHeight(), getWidth() - count * scale + offset + i3 * delta2, getHeight() - height, p);
                        i3++;
                    }
                }

                offset += delta;
                n++;

                // Together with the loop's i++, this moves i forward by j, so the next second
                // starts at the frame where this one ended.
                i += j - 1;
                break;
            }
        }

    }

    public void setGridPaths(float x1, float x2) {
        paths = new Path[6];

        // The spacing is one fifth of the gap between the two x values, but the lines always step
        // rightward from x1, whichever of x1 and x2 is larger.
        float deltaX = Math.abs(x1 - x2) / 5f;

        for (int i = 0; i < 6; i++) {
            paths[i] = new Path();
            paths[i].moveTo(x1 + i * deltaX, 0);
            paths[i].lineTo(x1 + i * deltaX, getHeight());
            paths[i].close();
        }

        invalidate();
    }

    public void bindHeartRateView(TextView view) {
        heartRateText = view;
        markersActive = false;
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored until setTouchEnabled(true) is called.
                if (!touchEnabled) return false;
                float x = event.getX();
                float y = event.getY();

                // Clamping keeps the cursors inside the view, so the sample indices in
                // updateHeartRate stay within 0 to 100.
                if (x > getWidth())
                    x = getWidth();
                if (x < 0)
                    x = 0;

                if (y < 0)
                    y = 0;
                if (y > getHeight())
                    y = getHeight();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The first touch places both cursors at the touch point and starts
                        // dragging the second, so a single drag sets the span.
                        if (!markersActive) {
                            markersActive = true;
                            cursor1 = new ImageRenderer.Point(x, y);
                            cursor2 = new ImageRenderer.Point(x, y);
                            draggingFirst = false;
                            draggingSecond = true;
                            invalidate();
                            if (view != null)
                                view.setText(getResources().getString(R.string.heart_beat));

                        } else {
                            draggingFirst = false;
                            draggingSecond = false;
                            if (cursor1 != null) {
                                // Each cursor reacts inside a 60 by 60 box around it; cursor1 is
                                // tested first, so it wins where the boxes overlap.
                                if ((x >= cursor1.x - 30) && (x <= cursor1.x + 30) && (y >= cursor1.y - 30) && (y <= cursor1.y + 30)) {
                                    draggingFirst = true;
                                } else if ((x >= cursor2.x - 30) && (x <= cursor2.x + 30) && (y >= cursor2.y - 30) && (y <= cursor2.y + 30)) {
                                    draggingSecond = true;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (draggingFirst) {
                            cursor1.x = x;
                            cursor1.y = y;
                            invalidate();
                            updateHeartRate();
                        } else if (draggingSecond) {
                            cursor2.x = x;
                            cursor2.y = y;
                            invalidate();
                            updateHeartRate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        draggingFirst = false;
                        draggingSecond = false;
                        break;
                }
                // The listener never consumes the event, so the view's own touch handling still
                // receives it.
                return false;
            }
        });
    }

    /**
     * Only hides the markers; the cursor positions remain stored, and the next activating touch
     * replaces them.
     */
    public void resetMarkers() {
        markersActive = false;
        invalidate();
    }

    public void setTouchEnabled(boolean state) {
        touchEnabled = state;
    }

    protected void updateHeartRate() {
        if (markersActive && motionData != null && cursor1 != null && cursor2 != null) {
            int width = getWidth();
            // Maps a cursor x onto the 0 to 100 frame index range with rounding; for example, x =
            // 234 in a 1000-pixel view gives 23.4 + 0.5, which becomes index 23.
            int startSampleIndex = (int) (cursor1.x / (float) width * 100 + 0.5f);
            int endSampleIndex = (int) (cursor2.x / (float) width * 100 + 0.5f);
            if (endSampleIndex < startSampleIndex) {
                int tmp = startSampleIndex;
                startSampleIndex = endSampleIndex;
                endSampleIndex = tmp;
            }
            Date startDate = motionData.waterfall.getFrameTime(startSampleIndex);
            Date endDate = motionData.waterfall.getFrameTime(endSampleIndex);

            // A rate is shown only when both frames have timestamps and the end frame is strictly
            // later than the start frame.
            if (startDate != null && endDate != null && endDate.after(startDate)) {
                float frameDuration = endDate.getTime() - startDate.getTime();
                frameDuration /= 1000;
                frameDuration /= 60;
                // The span between the cursors is treated as five beats. For example, a 4000 ms
                // span is 0.0667 minutes, and 5 / 0.0667 gives 75 bpm. Cursors on one frame have
                // no span and show no rate.
                int bpm = (int) (5 / frameDuration + 0.5f);
                heartRateText.setText(getResources().getString(R.string.heart_beat) + bpm + "bpm");
            } else
                heartRateText.setText(getResources().getString(R.string.heart_beat) + "- bpm");
        } else {
            heartRateText.setText(getResources().getString(R.string.heart_beat) + "- bpm");
        }
    }
}
