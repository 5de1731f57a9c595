/* Stand-in for the wheel widget library (kankan.wheel.widget), which no registry serves: only what this app calls. */
package kankan.wheel.widget;

/** Told when a drag of the wheel starts and when it ends. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
