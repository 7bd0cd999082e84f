/*
 * Stand-in for the floating action button library (no registry serves it): a plain button that
 * the layouts can hold; its look comes from the layout.
 */
package com.ixlevex.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingActionButton extends Button {
	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
