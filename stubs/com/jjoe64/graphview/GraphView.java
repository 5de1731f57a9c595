/* Stand-in for GraphView 3.x (com.jjoe64.graphview), whose API no registry serves: only what this app calls. */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart of series over an x viewport: its title on top, labels for both axes (through
 * formatLabel), and each series drawn by the subclass within the viewport. When scalable, a pinch
 * zooms the viewport.
 */
public abstract class GraphView extends View {
    /** One point of a series. */
    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    private static final int LABELS = 3;
    private final String title;
    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean scalable;
    double viewportStart;
    double viewportSize;
    private final ScaleGestureDetector scaler;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double end = viewportStart + viewportSize;
                viewportSize /= detector.getScaleFactor();
                viewportStart = end - viewportSize;
                invalidate();
                return true;
            }
        });
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        s.graphs.add(this);
        invalidate();
    }

    public void setScalable(boolean scalable) {
        // In this stub the flag only enables pinch zoom; GraphView's own setScalable also turns on
        // scrolling by drag.
        this.scalable = scalable;
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    /** Text of an axis label: the value itself unless a subclass says otherwise. */
    protected String formatLabel(double value, boolean isValueX) {
        return String.valueOf(value);
    }

    /** Draws the points of one series, x and y already scaled to the chart's area. */
    protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys, int count, Paint paint);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scalable && scaler.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textSize = Math.max(10, getHeight() / 14f);
        float left = textSize * 5, top = textSize * 1.5f, bottom = getHeight() - textSize * 1.5f, right = getWidth() - textSize;
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        canvas.drawText(title, left, textSize, paint);

        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                if (d.valueX >= viewportStart && d.valueX <= viewportStart + viewportSize) {
                    minY = Math.min(minY, d.valueY);
                    maxY = Math.max(maxY, d.valueY);
                }
            }
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 1;
        } else if (minY == maxY) {
            maxY = minY + 1;
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        for (int i = 0; i < LABELS; i++) {
            double f = i / (double) (LABELS - 1);
            canvas.drawText(formatLabel(minY + f * (maxY - minY), false), 0, (float) (bottom - f * (bottom - top)), paint);
            canvas.drawText(formatLabel(viewportStart + f * viewportSize, true), (float) (left + f * (right - left - textSize * 3)), getHeight() - 2, paint);
        }

        for (GraphViewSeries s : series) {
            float[] xs = new float[s.values.size()];
            float[] ys = new float[s.values.size()];
            int count = 0;
            for (GraphViewData d : s.values) {
                if (d.valueX >= viewportStart && d.valueX <= viewportStart + viewportSize) {
                    xs[count] = (float) (left + (d.valueX - viewportStart) / viewportSize * (right - left));
                    ys[count] = (float) (bottom - (d.valueY - minY) / (maxY - minY) * (bottom - top));
                    count++;
                }
            }
            paint.setColor(s.style.color);
            drawSeries(canvas, xs, ys, count, paint);
        }
    }
}
