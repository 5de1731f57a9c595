/* Stand-in for the wheel widget library (kankan.wheel.widget), which no registry serves: only what this app calls. */
package kankan.wheel.widget;

/** Told of every change of the wheel's current item. */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
