/*
 * A toolbar button made of an icon view and a label view, set up from XML attributes. init reads
 * the label, the icon text and the layout resource, inflates that layout into this view, and then
 * passes the label and icon through the setters. The icon is either text or a drawable, and each
 * setIcon variant clears what the other one set.
 */
package com.quadatec.futurehistory.ui.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.AppStyleables;
import com.quadatec.futurehistory.R;

import de.bjornson.custom.TypefaceTextView;

public class ToolbarIconButton extends LinearLayout
{

	protected String label;

	protected String icon;

	protected TypefaceTextView labelView;

	protected TypefaceTextView iconView;



	public ToolbarIconButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs, 0);
	}



	protected void init(AttributeSet attrs, int defStyle)
	{
		// defStyle is the default style attribute; 0 means only the XML attributes and the theme
		// apply.
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppStyleables.ToolbarIconButton, defStyle, 0);

		// Attribute indices: 1 = label, 0 = icon, 2 = layout.
		label = typedArray.getString(1);
		icon = typedArray.getString(0);
		// Without a layout attribute, the small button layout is used.
		int layout = typedArray.getResourceId(2, R.layout.toolbar_icon_button_small);

		// Default a missing label or icon to an empty string.
		if (label == null)
		{
			label = "";
		}
		if (icon == null)
		{
			icon = "";
		}

		// Recycle the TypedArray, to be polite.
		typedArray.recycle();

		// Inflate the main LinearLayout.
		inflate(getContext(), layout, this);

		// Get the TextView for this button.
		labelView = (TypefaceTextView) findViewById(R.id.toolbar_button_label);
		iconView = (TypefaceTextView) findViewById(R.id.toolbar_button_icon);
		LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.toolbar_button_layout);

		// Set the label.
		setLabel(label);

		// Set the icon.
		setIcon(icon);


	}

	public void setIcon(String txt)
	{
		// Returns without effect if the inflated layout has no icon view with this id.
		if (iconView == null)
		{
			return;
		}

		// Clearing the background removes any drawable set by setIcon(Drawable).
		iconView.setBackground(null);
		icon = txt;

		iconView.setText(icon);
	}

	public void setLabel(String txt)
	{
		if (labelView == null)
		{
			return;
		}

		label = txt;

		labelView.setText(label);
	}

	public void setIcon(Drawable drawable){
		if (iconView == null)
		{
			return;
		}

		// The text is cleared so only the drawable shows, but the icon field keeps its old text.
		iconView.setText("");
		iconView.setBackground(drawable);
	}

}
