/*
 * Shows one page of the introduction tutorial. newInstance packs a title, an HTML description and
 * an optional image resource into the arguments, and onCreateView reads them back into the
 * inflated layout. The image is loaded through Glide; when there is no image (-1), the background
 * of the constraint layout is removed instead.
 */
package com.quadatec.futurehistory.ui.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.quadatec.futurehistory.R;

import de.bjornson.custom.TypefaceTextView;

public class TutorialPageFragment extends Fragment {

    public static TutorialPageFragment newInstance(String title, String description, int imageResId) {
        TutorialPageFragment fragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("imageResource", imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_introduction_tutorial_page, container, false);

        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        // -1 is the default, so a missing key takes the no-image path.
        int imageResource = getArguments().getInt("imageResource", -1);

        TypefaceTextView titleTextView = rootView.findViewById(R.id.tutorial_title);
        titleTextView.setText(title);

        TypefaceTextView descriptionTextView = rootView.findViewById(R.id.tutorial_description);
        // From Android N, fromHtml takes flags; FROM_HTML_MODE_LEGACY is 0, so the combined value
        // equals FROM_HTML_MODE_COMPACT. Older versions use the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionTextView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY | Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionTextView.setText(Html.fromHtml(description));
        }


        if (imageResource != -1) {
            ImageView tutorialImageView = rootView.findViewById(R.id.tutorial_image);
            // Glide loads the resource into the view asynchronously.
            Glide.with(getContext()).load(imageResource).into(tutorialImageView);
        } else {
            ConstraintLayout constraintLayout = rootView.findViewById(R.id.constraint_layout);
            // With no image, the background is cleared.
            constraintLayout.setBackground(null);
        }

        return rootView;
    }
}
