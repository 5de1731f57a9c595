/*
 * Maps positions 0 to max onto a 270 degree arc centred on the top, draws a tick per position and
 * a marker at the current one, and sets the position from touch. angleOf and the touch math in
 * onTouchEvent are inverses, both measured clockwise from the top, and setValue's clamp catches
 * touches in the open bottom gap.
 */
package com.lib_knobgrad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial with graduation marks from 0 to max over a 270 degree sweep, open at the bottom.
 * Turning it by touch sets the position from the angle of the touch around the centre.
 */
public class Knob extends View {
	private static final float SWEEP = 270f;

	/** Told of each position while the knob is turned, and of the last one when it is let go. */
	public interface KnobListener {
		void onKnobChanged(int position);

		void onKnobChangedComplete(int position);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private KnobListener listener;
	private int max = 10;
	private int value;
	private int graduation = 5;
	private int knob = 4;

	public Knob(Context context) {
		super(context);
	}

	public Knob(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public void setValue(int value) {
		// Clamped against the max at call time; a later setMax leaves value as it is.
		this.value = Math.max(0, Math.min(max, value));
		invalidate();
	}

	public int getValue() {
		return value;
	}

	/** Inner circle radius, in tenths of the dial's radius. */
	public void setGraduation(int graduation) {
		this.graduation = graduation;
		invalidate();
	}

	/** Control point radius, in twentieths of the dial's radius. */
	public void setKnob(int knob) {
		this.knob = knob;
		invalidate();
	}

	public void setKnobListener(KnobListener listener) {
		this.listener = listener;
	}

	/** Angle of a position, in degrees clockwise from the top. */
	private float angleOf(int position) {
		// With max 10: position 0 gives -135, 5 gives 0 (straight up), 10 gives 135.
		return -SWEEP / 2 + SWEEP * position / max;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled knob declines the whole gesture, so no value is set and the listener hears
		// nothing.
		if (!isEnabled()) {
			return false;
		}
		// atan2 of (dx, -dy) measures clockwise from the top, the frame angleOf uses, in the range
		// -180 to 180.
		double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
		// Inverse of angleOf rounded to the nearest tick: with max 10, 45 degrees gives (45 + 135)
		// / 270 * 10 = 6.67, so 7. At 170 it gives 11 and at -170 gives -1, which setValue clamps
		// to 10 and 0.
		int position = (int) Math.round((angle + SWEEP / 2) / SWEEP * max);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				setValue(position);
				if (listener != null) {
					listener.onKnobChanged(value);
				}
				return true;
			// Reports the value the last down or move set; the lift point itself is not applied.
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.onKnobChangedComplete(value);
				}
				return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		paint.setColor(Color.rgb(55, 71, 79));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		// One tick per position, both ends included, so max 10 draws 11 ticks between 0.8r and r.
		for (int i = 0; i <= max; i++) {
			double a = Math.toRadians(angleOf(i));
			canvas.drawLine(cx + (float) Math.sin(a) * r * 0.8f, cy - (float) Math.cos(a) * r * 0.8f,
					cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r, paint);
		}
		paint.setColor(Color.rgb(144, 164, 174));
		canvas.drawCircle(cx, cy, r * graduation / 10f, paint);
		double a = Math.toRadians(angleOf(value));
		// The marker sits midway between the inner circle and the tick ring: with graduation 5
		// that is (0.8r + 0.5r) / 2 = 0.65r out, and with knob 4 its radius is 4 / 20 = 0.2r.
		float ring = (r * 0.8f + r * graduation / 10f) / 2;
		paint.setColor(Color.rgb(255, 193, 7));
		canvas.drawCircle(cx + (float) Math.sin(a) * ring, cy - (float) Math.cos(a) * ring, r * knob / 20f, paint);
	}
}
