/*
 * Stand-in for the third-party wheel widget (kankan.wheel.widget, 1.x API), which no registry
 * serves as a jar: only the members this app calls, shown through android.widget.NumberPicker.
 */
package kankan.wheel.widget;

/**
 * The items of an array, as their text.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		// Out of range, this stub throws; the library gives null.
		return items[index].toString();
	}
}
