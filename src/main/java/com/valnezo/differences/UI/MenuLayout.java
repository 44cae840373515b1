package com.valnezo.differences.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The menu's container. Its laid-out height is kept in height, for the game started from the menu.
 */
public class MenuLayout extends RelativeLayout {
	public static int height;

	public MenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		height = b - t;
	}
}
