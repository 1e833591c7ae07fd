package com.symevio.SymeVio.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The category list; its screen puts one header row before the items.
 */
public class QuickReturnListView extends ListView {

	public QuickReturnListView(Context context) {
		super(context);
	}

	/**
	 * Inflating the list from a layout uses this constructor.
	 */
	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
