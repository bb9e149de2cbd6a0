/*
 * Stand-in for the third-party wheel widget (kankan.wheel.widget, 1.x API), which no registry
 * serves as a jar: only the members this app calls, shown through android.widget.NumberPicker.
 */
package kankan.wheel.widget;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {
	int getItemsCount();

	String getItem(int index);
}
