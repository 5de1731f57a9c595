/* Stand-in for the wheel widget library (kankan.wheel.widget), which no registry serves: only what this app calls. */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * A vertical wheel of items: it shows its adapter's current item in the middle with its
 * neighbours above and below. A vertical drag moves the current item by one for each item height
 * that the finger travels, upwards to the next item; a cyclic wheel wraps at its ends.
 */
public class WheelView extends View {
    private AbstractWheelTextAdapter adapter;
    private boolean cyclic;
    private int currentItem;
    private float lastY;
    private boolean scrolling;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to index; out of range it wraps on a cyclic wheel and is ignored on another. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0 || (!cyclic && (index < 0 || index >= count))) {
            return;
        }
        index = ((index % count) + count) % count;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemHeight() {
        return Math.max(1, getHeight() / 3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                int steps = (int) ((lastY - event.getY()) / itemHeight());
                if (steps != 0) {
                    lastY -= steps * itemHeight();
                    int count = adapter.getItemsCount();
                    setCurrentItem(cyclic ? currentItem + steps : Math.max(0, Math.min(count - 1, currentItem + steps)));
                }
                return true;
            // Lifting the finger ends the scroll at once in this stub; the library's WheelView
            // first flings on and settles the nearest item into the middle, then reports
            // onScrollingFinished.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(isEnabled() ? Color.rgb(38, 50, 56) : Color.rgb(110, 110, 110));
        int count = adapter == null ? 0 : adapter.getItemsCount();
        int h = itemHeight();
        // This stub always draws three items, the current one and one neighbour on each side,
        // while the library's WheelView shows five by default.
        for (int offset = -1; offset <= 1 && count > 0; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            View item = adapter.getItem(index, null, null);
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), h);
            item.setAlpha(offset == 0 ? 1f : 0.4f);
            canvas.save();
            canvas.translate(0, (offset + 1) * h);
            item.draw(canvas);
            canvas.restore();
        }
    }
}
