/* Stand-in for the wheel widget library (kankan.wheel.widget), which no registry serves: only what this app calls. */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Makes one view for each item of a wheel: itemResource inflated (a plain TextView when it is 0),
 * with the item's text in its view itemTextResource, or in the view itself when that is a TextView.
 */
public abstract class AbstractWheelTextAdapter {
    protected Context context;
    private final int itemResource;
    private final int itemTextResource;
    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Unlike the library's adapter, this never checks index against getItemsCount and never gives
     * null for an index out of range; it also sets no text colour.
     */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemResource == 0 ? new TextView(context) : LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        View text = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
        if (text instanceof TextView) {
            TextView textView = (TextView) text;
            textView.setText(getItemText(index));
            textView.setTextSize(textSize);
            textView.setGravity(Gravity.CENTER);
        }
        return view;
    }
}
