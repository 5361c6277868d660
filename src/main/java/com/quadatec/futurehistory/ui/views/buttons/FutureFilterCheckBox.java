package com.quadatec.futurehistory.ui.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Future Filter Checkbox
 *
 */
public class FutureFilterCheckBox extends AppCompatCheckBox {

	/**
	 * The filter id.
	 */
	public int filterId;

	/**
	 * Key of the group the filterId is contained in.
	 */
	public String filterKey;

	/**
	 * Only the XML inflation constructor exists. filterId stays 0 and filterKey null until they
	 * are assigned.
	 */
	public FutureFilterCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

}
