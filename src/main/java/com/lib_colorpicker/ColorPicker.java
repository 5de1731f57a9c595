/*
 * Turns a touch on a drawn colour wheel into an opaque colour and reports it to one listener.
 * onDraw paints a hue sweep and whitens its centre with a radial fade, and colorAt inverts that
 * geometry from the same centre and radius, so the two must change together.
 */
package com.lib_colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: the hue goes round the circle (red to the right, counter-clockwise) and the
 * saturation from white at the centre to full at the rim. The touched point picks an opaque colour.
 */
public class ColorPicker extends View {

	/** Told of the colour under the finger while it moves, and of the last one when it lifts. */
	public interface OnColorSelectedListener {
		void colorChanged(Integer color);

		void colorSelected(Integer color);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorSelectedListener listener;

	public ColorPicker(Context context) {
		super(context);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Hue is the touch's angle from the centre, counter-clockwise from the right with screen y
	 * flipped; saturation is distance over radius, capped at 1 so touches past the rim give full
	 * colour. At the right edge, mid height, atan2(0, cx) is 0, so pure red; at the centre both
	 * are 0, so white.
	 */
	private int colorAt(float x, float y) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float hue = (float) Math.toDegrees(Math.atan2(cy - y, x - cx));
		float saturation = (float) Math.min(1, Math.hypot(x - cx, y - cy) / Math.min(cx, cy));
		// atan2 gives -180 to 180, so negatives are shifted into 0 to 360; value is fixed at 1, so
		// no darker colour is ever produced.
		return Color.HSVToColor(new float[]{hue < 0 ? hue + 360 : hue, saturation, 1f});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int color = colorAt(event.getX(), event.getY());
		// Down and move both report live changes and return true, which keeps the rest of the
		// gesture coming here; any other action is declined.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (listener != null) {
					listener.colorChanged(color);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (listener != null) {
					listener.colorSelected(color);
				}
				return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		// Counter-clockwise on screen from red at the right, as colorAt reads it.
		int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
		paint.setShader(new SweepGradient(cx, cy, hues, null));
		canvas.drawCircle(cx, cy, r, paint);
		// Fades from opaque white at the centre to transparent at the rim over the sweep, matching
		// the saturation colorAt reads from distance.
		paint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(null);
	}
}
