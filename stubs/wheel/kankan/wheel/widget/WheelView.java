/*
 * Stand-in for the third-party wheel widget (kankan.wheel.widget, 1.x API), which no registry
 * serves as a jar: only the members this app calls, shown through android.widget.NumberPicker.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of the adapter's items. A scroll or setCurrentItem moves to an item and, when the item
 * changed, tells each changing listener; a cyclic wheel wraps at its ends, else they hold.
 */
public class WheelView extends FrameLayout {
	private final NumberPicker picker;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		picker = new NumberPicker(context);
		picker.setWrapSelectorWheel(false);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
				notifyChangingListeners(oldValue, newValue);
			}
		});
		addView(picker);
	}

	/**
	 * Shows the adapter's items; the current item stays, or goes to the last one when there are
	 * fewer items now.
	 */
	public void setAdapter(WheelAdapter adapter) {
		String[] items = new String[adapter.getItemsCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.getItem(i);
		}
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(items.length - 1);
		picker.setDisplayedValues(items);
	}

	public void setCyclic(boolean isCyclic) {
		picker.setWrapSelectorWheel(isCyclic);
	}

	public int getCurrentItem() {
		return picker.getValue();
	}

	/**
	 * An out-of-range index is clamped here, unlike the library, which ignores it on a non-cyclic
	 * wheel.
	 */
	public void setCurrentItem(int index) {
		int old = picker.getValue();
		picker.setValue(index);
		notifyChangingListeners(old, picker.getValue());
	}

	public void setCurrentItem(int index, boolean animated) {
		setCurrentItem(index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		if (oldValue != newValue) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, oldValue, newValue);
			}
		}
	}
}
