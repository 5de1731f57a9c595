/* Stand-in for the wheel widget library (kankan.wheel.widget), which no registry serves: only what this app calls. */
package kankan.wheel.widget.adapters;

import android.content.Context;

/** Shows the items of an array as text. */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context, 0, 0);
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // An index out of range throws here, where the library's ArrayWheelAdapter returns null.
        return items[index].toString();
    }
}
