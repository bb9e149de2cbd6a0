package com.peldato.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the device and alarm screens, inflated from their layouts.
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor; the other two are for code and for styles.
	 */
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
