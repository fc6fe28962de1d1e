/*
 * A Button subclass that declares only the single Context constructor and adds no behavior.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.widget.Button;

public class WeekDayButton extends Button {


	public WeekDayButton(Context context) {
		super(context);
	}
}
