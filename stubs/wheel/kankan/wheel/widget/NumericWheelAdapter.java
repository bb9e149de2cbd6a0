/*
 * Stand-in for the third-party wheel widget (kankan.wheel.widget, 1.x API), which no registry
 * serves as a jar: only the members this app calls, shown through android.widget.NumberPicker.
 */
package kankan.wheel.widget;

/**
 * The numbers from min to max, each written with format (plain when it is null).
 */
public class NumericWheelAdapter implements WheelAdapter {
	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		// Past the range the library gives null; this stub gives numbers.
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}
}
