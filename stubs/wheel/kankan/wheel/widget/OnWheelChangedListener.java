/*
 * Stand-in for the third-party wheel widget (kankan.wheel.widget, 1.x API), which no registry
 * serves as a jar: only the members this app calls, shown through android.widget.NumberPicker.
 */
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
