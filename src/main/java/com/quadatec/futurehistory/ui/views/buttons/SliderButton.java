/*
 * A layout with a left and a right text label inflated from slider_button. Callers set the text of
 * each label separately and hide or show both labels together.
 */
package com.quadatec.futurehistory.ui.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quadatec.futurehistory.R;

import de.bjornson.custom.TypefaceTextView;

public class SliderButton extends LinearLayout {

    private TypefaceTextView leftLabelView;
    private TypefaceTextView rightLabelView;


    public SliderButton(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * GONE takes the labels out of layout, so they no longer use any space.
     */
    public void hideLabels(){
        leftLabelView.setVisibility(View.GONE);
        rightLabelView.setVisibility(View.GONE);
    }
    /**
     * This must run before any label method, because those methods use the views found here. The
     * attributes and style passed in are not read.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.slider_button, this);

        leftLabelView = (TypefaceTextView)findViewById(R.id.slider_button_label_left);
        rightLabelView = (TypefaceTextView)findViewById(R.id.slider_button_label_right);

    }

    public void showLabels(){
        leftLabelView.setVisibility(View.VISIBLE);
        rightLabelView.setVisibility(View.VISIBLE);
    }

    public void setLabelLeft(String txt){
        leftLabelView.setText(txt);
    }

    public void setLabelRight(String txt){
        rightLabelView.setText(txt);
    }

}
